package com.veltavex.frases;

/**
 * One row of the Subcategorias table: a subcategory of the category catId. The columns it
 * shares with Categorias keep the same field names.
 */
public class Category extends Categoria {

    public int catId;                   // sub_cat_id
    public long fechaCreacion;          // sub_fecha_creacion

    public Category() {
    }

    public Category(int id, int catId, String texto, String descripcion, byte[] image, long fechaCreacion,
                    long fechaModificacion, long fechaUltimaInsercion, String oculta, String tiposMovil, int nuevo) {
        super(id, texto, descripcion, image, fechaModificacion, fechaUltimaInsercion, oculta, tiposMovil, nuevo);
        this.catId = catId;
        this.fechaCreacion = fechaCreacion;
    }
}
