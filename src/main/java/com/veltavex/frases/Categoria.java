/*
 * Mutable data object with public fields. It has an empty constructor for filling fields one by
 * one and a constructor that takes the nine column values. hasNewPhrases and phraseCount are not
 * columns.
 */
package com.veltavex.frases;

/**
 * One row of the Categorias table, plus two values PhraseDatabase computes for the lists.
 */
public class Categoria {

    public int id;                      // cat_id
    public String texto;                // cat_texto
    public String descripcion;          // cat_descripcion
    /**
     * Raw image bytes; the constructor stores the array reference it is given.
     */
    public byte[] image;                // cat_img
    public long fechaModificacion;      // cat_fecha_modificacion
    public long fechaUltimaInsercion;   // cat_fecha_ultimainsercion
    public String oculta;               // cat_oculta
    public String tiposMovil;           // cat_tipos_movil
    public int nuevo;                   // cat_nuevo
    /**
     * No constructor sets this or phraseCount, so they stay false and 0 until assigned.
     */
    public boolean hasNewPhrases;
    public int phraseCount;

    public Categoria() {
    }

    public Categoria(int id, String texto, String descripcion, byte[] image, long fechaModificacion,
                     long fechaUltimaInsercion, String oculta, String tiposMovil, int nuevo) {
        this.id = id;
        this.texto = texto;
        this.descripcion = descripcion;
        this.image = image;
        this.fechaModificacion = fechaModificacion;
        this.fechaUltimaInsercion = fechaUltimaInsercion;
        this.oculta = oculta;
        this.tiposMovil = tiposMovil;
        this.nuevo = nuevo;
    }
}
