package com.veltavex.frases;

/**
 * One row of the Frases table. The fields follow the column order of PhraseDatabase, and so do
 * the parameters of the full constructor.
 */
public class Frase {

    public int id;                      // fra_id
    public int subcategoryId;           // fra_sub_id (0 = no subcategory)
    public int categoryId;              // fra_cat_id
    public int appId;                   // fra_app_id
    public String text;                 // fra_texto
    public String answer;               // fra_respuesta
    public byte[] image;                // fra_img
    public byte[] optimizedImage;       // fra_img_completa
    public long fechaCreacion;          // fra_fecha_creacion
    public long fechaModificacion;      // fra_fecha_modificacion
    public long fechaAcceso;            // fra_fecha_acceso
    public int favorita;                // fra_favorita (1 = favourite)
    public int valoracion;              // fra_valoracion (0 to 5)
    public String oculta;               // fra_oculta
    public String tiposMovil;           // fra_tipos_movil
    public int notificacion;            // fra_notificacion
    public int nuevo;                   // fra_nuevo (1 = new)
    public String mediaUrl;             // fra_url
    public String imageExtension;       // fra_img_tipo
    public String archivoTipo;          // fra_archivo_tipo

    public Frase() {
    }

    public Frase(int id, int subcategoryId, int categoryId, int appId, String text, String answer,
                 byte[] image, byte[] optimizedImage, long fechaCreacion, long fechaModificacion,
                 long fechaAcceso, int favorita, int valoracion, String oculta, String tiposMovil,
                 int notificacion, int nuevo, String mediaUrl, String imageExtension, String archivoTipo) {
        this.id = id;
        this.subcategoryId = subcategoryId;
        this.categoryId = categoryId;
        this.appId = appId;
        this.text = text;
        this.answer = answer;
        this.image = image;
        this.optimizedImage = optimizedImage;
        this.fechaCreacion = fechaCreacion;
        this.fechaModificacion = fechaModificacion;
        this.fechaAcceso = fechaAcceso;
        this.favorita = favorita;
        this.valoracion = valoracion;
        this.oculta = oculta;
        this.tiposMovil = tiposMovil;
        this.notificacion = notificacion;
        this.nuevo = nuevo;
        this.mediaUrl = mediaUrl;
        this.imageExtension = imageExtension;
        this.archivoTipo = archivoTipo;
    }
}
