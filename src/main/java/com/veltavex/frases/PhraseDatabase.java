package com.veltavex.frases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhraseDatabase extends SQLiteOpenHelper {

    /**
     * Table names and DDL statements, all set in the constructor. The CRUD methods use the three
     * table-name fields, but most read queries spell the names out literally, so renaming a table
     * touches both places.
     */
    public String categoriesTable;
    public String subcategoriesTable;
    public String phrasesTable;
    public String createCategoriesSql;
    public String createSubcategoriesSql;
    public String createPhrasesSql;
    public String createPhrasesSubIdIndexSql;
    public String createPhrasesCatIdIndexSql;
    public String createSubcategoriesCatIdIndexSql;

    /**
     * Opens a database file named "Frases" at schema version 8. SQLiteOpenHelper runs onCreate for
     * a new file and onUpgrade when the stored version is lower. An existing install only picks up
     * a schema change made here once this number is raised.
     */
    public PhraseDatabase(Context context) {
        super(context, "Frases", null, 8);
        categoriesTable = "Categorias";
        subcategoriesTable = "Subcategorias";
        phrasesTable = "Frases";
        // cat_id is INTEGER PRIMARY KEY, so it is SQLite's rowid and the ids passed to
        // insertCategory are stored as given. The timestamps are INTEGER columns read back with
        // getLong, while cat_oculta and cat_tipos_movil are text.
        createCategoriesSql = "CREATE TABLE Categorias ("+
                              "cat_id INTEGER PRIMARY KEY, "+
                              "cat_texto VARCHAR, "+
                              "cat_descripcion VARCHAR, "+
                              "cat_img BLOB, "+
                              "cat_fecha_modificacion INTEGER, "+
                              "cat_fecha_ultimainsercion INTEGER, "+
                              "cat_oculta VARCHAR, "+
                              "cat_tipos_movil VARCHAR, "+
                              "cat_nuevo INTEGER)";

        // sub_cat_id points at Categorias.cat_id, but no foreign key is declared, which is why
        // deleteCategory removes the child rows itself.
        createSubcategoriesSql = "CREATE TABLE Subcategorias ("+
                                 "sub_id INTEGER PRIMARY KEY, "+
                                 "sub_cat_id INTEGER, "+
                                 "sub_texto VARCHAR, "+
                                 "sub_descripcion VARCHAR, "+
                                 "sub_img BLOB, "+
                                 "sub_fecha_creacion INTEGER, "+
                                 "sub_fecha_modificacion INTEGER, "+
                                 "sub_fecha_ultimainsercion INTEGER, "+
                                 "sub_oculta VARCHAR, "+
                                 "sub_tipos_movil VARCHAR, "+
                                 "sub_nuevo INTEGER)";

        // Column order matters here. The SELECT * readers build Frase from indexes 0 to 19, so a
        // column added or moved in this statement must still line up with the argument order those
        // readers pass to the Frase constructor.
        createPhrasesSql = "CREATE TABLE Frases ("+
                           "fra_id INTEGER PRIMARY KEY, "+
                           "fra_sub_id INTEGER, "+
                           "fra_cat_id INTEGER, "+
                           "fra_app_id INTEGER, "+
                           "fra_texto VARCHAR, "+
                           "fra_respuesta VARCHAR, "+
                           "fra_img BLOB, "+
                           "fra_img_completa BLOB, "+
                           "fra_fecha_creacion INTEGER, "+
                           "fra_fecha_modificacion INTEGER, "+
                           "fra_fecha_acceso INTEGER, "+
                           "fra_favorita INTEGER, "+
                           "fra_valoracion INTEGER, "+
                           "fra_oculta VARCHAR, "+
                           "fra_tipos_movil VARCHAR, "+
                           "fra_notificacion INTEGER, "+
                           "fra_nuevo INTEGER, "+
                           "fra_url VARCHAR, "+
                           "fra_img_tipo VARCHAR, "+
                           "fra_archivo_tipo VARCHAR)";

        // These indexes back the sub_cat_id, fra_sub_id and fra_cat_id filters that nearly every
        // read query uses. onUpgrade drops them by these same names.
        createSubcategoriesCatIdIndexSql = "CREATE Index Subcategorias_sub_cat_id_idx ON Subcategorias(sub_cat_id)";
        createPhrasesSubIdIndexSql = "CREATE Index Frases_fra_sub_id_idx ON Frases(fra_sub_id)";
        createPhrasesCatIdIndexSql = "CREATE Index Frases_fra_cat_id_idx ON Frases(fra_cat_id)";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are created before the indexes built on them. An SQLException stops the sequence
        // and is only printed, so the statements after the failing one never run, yet onCreate
        // still returns normally and the helper records the version.
        try {
            db.execSQL(createCategoriesSql);
            db.execSQL(createSubcategoriesSql);
            db.execSQL(createSubcategoriesCatIdIndexSql);
            db.execSQL(createPhrasesSql);
            db.execSQL(createPhrasesSubIdIndexSql);
            db.execSQL(createPhrasesCatIdIndexSql);
        }
        catch (SQLException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading keeps no data: every table and index is dropped and rebuilt empty, so values
        // set on the device, such as fra_favorita and fra_valoracion, are lost too. SQLite matches
        // names without regard to case, so the lowercase names here hit Categorias, Subcategorias
        // and Frases. IF EXISTS turns each drop into a no-op when the object is absent.
        Log.i("Frases", "Actualizando base de datos de version " + oldVersion + " a " + newVersion);

        db.execSQL("DROP TABLE IF EXISTS categorias");
        db.execSQL("DROP INDEX IF EXISTS Subcategorias_sub_cat_id_idx");
        db.execSQL("DROP TABLE IF EXISTS subcategorias");
        db.execSQL("DROP INDEX IF EXISTS Frases_fra_sub_id_idx");
        db.execSQL("DROP INDEX IF EXISTS Frases_fra_cat_id_idx");
        db.execSQL("DROP TABLE IF EXISTS frases");

        // Rebuilds the empty schema inside the same transaction the helper opened for the upgrade.
        onCreate(db);
    }

    // Inserta categoria
    public void insertCategory(Categoria category){
        // Each write method follows the same pattern: open the helper's database, run one
        // statement, close it. The first getWritableDatabase call may itself run onCreate or
        // onUpgrade.
        SQLiteDatabase db = this.getWritableDatabase();

        // Every column is copied from the Categoria fields. If the cat_id already exists, the
        // insert fails on the primary key and SQLiteDatabase.insert returns -1, leaving the stored
        // row as it was. That return value is ignored here, so changing an existing id needs
        // updateCategory.
        ContentValues values = new ContentValues();
        values.put("cat_id", category.id);
        values.put("cat_texto", category.texto);
        values.put("cat_descripcion", category.descripcion);
        values.put("cat_img", category.image);
        values.put("cat_fecha_modificacion", category.fechaModificacion);
        values.put("cat_fecha_ultimainsercion", category.fechaUltimaInsercion);
        values.put("cat_oculta", category.oculta);
        values.put("cat_tipos_movil", category.tiposMovil);
        values.put("cat_nuevo", category.nuevo);

        if(db!=null){
            db.insert(categoriesTable,null,values);
            db.close();
        }
    }

    // Inserta subcategoria
    public void insertSubcategory(Category subcategory){
        SQLiteDatabase db = this.getWritableDatabase();

        // Same pattern as insertCategory, for Subcategorias. subcategory.catId becomes sub_cat_id,
        // the link that getSubcategories, hasSubcategories and deleteCategory filter on.
        ContentValues values = new ContentValues();
        values.put("sub_id", subcategory.id);
        values.put("sub_cat_id", subcategory.catId);
        values.put("sub_texto", subcategory.texto);
        values.put("sub_descripcion", subcategory.descripcion);
        values.put("sub_img", subcategory.image);
        values.put("sub_fecha_creacion", subcategory.fechaCreacion);
        values.put("sub_fecha_modificacion", subcategory.fechaModificacion);
        values.put("sub_fecha_ultimainsercion", subcategory.fechaUltimaInsercion);
        values.put("sub_oculta", subcategory.oculta);
        values.put("sub_tipos_movil", subcategory.tiposMovil);
        values.put("sub_nuevo", subcategory.nuevo);

        if(db!=null){
            db.insert(subcategoriesTable,null,values);
            db.close();
        }
    }

    // Inserta frase
    public void insertPhrase(Frase phrase){
        // Same rules as insertCategory. A subcategoryId of 0 files the phrase directly under its category.
        SQLiteDatabase db = this.getWritableDatabase();

        // Both ids are stored. The category readers and deleteCategory select phrases by
        // fra_cat_id, while the subcategory readers and deleteSubcategory use fra_sub_id. A phrase
        // inside a subcategory therefore only shows up under its category when fra_cat_id is set
        // as well.
        ContentValues values = new ContentValues();
        values.put("fra_id", phrase.id);
        values.put("fra_sub_id", phrase.subcategoryId);
        values.put("fra_cat_id", phrase.categoryId);
        values.put("fra_app_id", phrase.appId);
        values.put("fra_texto", phrase.text);
        values.put("fra_respuesta", phrase.answer);
        values.put("fra_img", phrase.image);
        values.put("fra_img_completa", phrase.optimizedImage);
        values.put("fra_fecha_creacion", phrase.fechaCreacion);
        values.put("fra_fecha_modificacion", phrase.fechaModificacion);
        values.put("fra_fecha_acceso", phrase.fechaAcceso);
        values.put("fra_favorita", phrase.favorita);
        values.put("fra_valoracion", phrase.valoracion);
        values.put("fra_oculta", phrase.oculta);
        values.put("fra_tipos_movil", phrase.tiposMovil);
        values.put("fra_notificacion", phrase.notificacion);
        values.put("fra_nuevo", phrase.nuevo);
        values.put("fra_url", phrase.mediaUrl);
        values.put("fra_img_tipo", phrase.imageExtension);
        values.put("fra_archivo_tipo", phrase.archivoTipo);

        if(db!=null){
            db.insert(phrasesTable,null,values);
            db.close();
        }
    }

    // Actualiza categoria
    public void updateCategory(Categoria category){
        SQLiteDatabase db = this.getWritableDatabase();

        // Rewrites every column of the row whose cat_id equals category.id, including cat_id
        // itself with its own value. When no row has that id, update changes zero rows and nothing
        // is inserted, so a new category needs insertCategory.
        ContentValues values = new ContentValues();
        values.put("cat_id", category.id);
        values.put("cat_texto", category.texto);
        values.put("cat_descripcion", category.descripcion);
        values.put("cat_img", category.image);
        values.put("cat_fecha_modificacion", category.fechaModificacion);
        values.put("cat_fecha_ultimainsercion", category.fechaUltimaInsercion);
        values.put("cat_oculta", category.oculta);
        values.put("cat_tipos_movil", category.tiposMovil);
        values.put("cat_nuevo", category.nuevo);

        if(db!=null){
            db.update(categoriesTable,values,"cat_id=?", new String[]{String.valueOf(category.id)});
            db.close();
        }
    }

    // Actualiza subcategoria
    public void updateSubcategory(Category subcategory){
        SQLiteDatabase db = this.getWritableDatabase();

        // Same full rewrite, keyed on sub_id. Changing catId here moves the subcategory to another
        // category, but its phrases keep their own fra_cat_id.
        ContentValues values = new ContentValues();
        values.put("sub_id", subcategory.id);
        values.put("sub_cat_id", subcategory.catId);
        values.put("sub_texto", subcategory.texto);
        values.put("sub_descripcion", subcategory.descripcion);
        values.put("sub_img", subcategory.image);
        values.put("sub_fecha_creacion", subcategory.fechaCreacion);
        values.put("sub_fecha_modificacion", subcategory.fechaModificacion);
        values.put("sub_fecha_ultimainsercion", subcategory.fechaUltimaInsercion);
        values.put("sub_oculta", subcategory.oculta);
        values.put("sub_tipos_movil", subcategory.tiposMovil);
        values.put("sub_nuevo", subcategory.nuevo);

        if(db!=null){
            db.update(subcategoriesTable,values,"sub_id=?", new String[]{String.valueOf(subcategory.id)});
            db.close();
        }
    }

    // Actualiza frase
    public void updatePhrase(Frase phrase){
        SQLiteDatabase db = this.getWritableDatabase();

        // Full overwrite of the row keyed by fra_id. Columns also set through the single-column
        // setters below, such as fra_favorita, fra_valoracion and fra_nuevo, take whatever the
        // passed Frase holds.
        ContentValues values = new ContentValues();
        values.put("fra_id", phrase.id);
        values.put("fra_sub_id", phrase.subcategoryId);
        values.put("fra_cat_id", phrase.categoryId);
        values.put("fra_app_id", phrase.appId);
        values.put("fra_texto", phrase.text);
        values.put("fra_respuesta", phrase.answer);
        values.put("fra_img", phrase.image);
        values.put("fra_img_completa", phrase.optimizedImage);
        values.put("fra_fecha_creacion", phrase.fechaCreacion);
        values.put("fra_fecha_modificacion", phrase.fechaModificacion);
        values.put("fra_fecha_acceso", phrase.fechaAcceso);
        values.put("fra_favorita", phrase.favorita);
        values.put("fra_valoracion", phrase.valoracion);
        values.put("fra_oculta", phrase.oculta);
        values.put("fra_tipos_movil", phrase.tiposMovil);
        values.put("fra_notificacion", phrase.notificacion);
        values.put("fra_nuevo", phrase.nuevo);
        values.put("fra_url", phrase.mediaUrl);
        values.put("fra_img_tipo", phrase.imageExtension);
        values.put("fra_archivo_tipo", phrase.archivoTipo);

        if(db!=null){
            db.update(phrasesTable,values,"fra_id=?", new String[]{String.valueOf(phrase.id)});
            db.close();
        }
    }

    // Establece frase favorita
    public void setPhraseFavorite(Frase phrase, int favoriteValue){
        SQLiteDatabase db = this.getWritableDatabase();

        // Only fra_favorita changes, keyed by phrase.id, so the rest of the passed Frase is
        // ignored. Every favorite query tests fra_favorita=1, so only the value 1 marks a
        // favorite; 0 or any other value drops the phrase from them.
        ContentValues values = new ContentValues();
        values.put("fra_favorita", favoriteValue);

        if(db!=null){
            db.update(phrasesTable,values,"fra_id=?", new String[]{String.valueOf(phrase.id)});
            db.close();
        }
    }

    // Establece frase nueva
    public void setPhraseNew(int phraseId, int newValue){
        SQLiteDatabase db = this.getWritableDatabase();

        // Keyed by a bare id. The new-phrase checks and the numfrasesnuevas counts test fra_nuevo
        // = 1, so passing 0 removes the phrase from hasNewPhrasesInCategory,
        // hasNewPhrasesInSubcategory and those counts.
        ContentValues values = new ContentValues();
        values.put("fra_nuevo", newValue);

        if(db!=null){
            db.update(phrasesTable,values,"fra_id=?", new String[]{String.valueOf(phraseId)});
            db.close();
        }
    }

    // Establece valoracion de una frase
    public void setPhraseRating(Frase phrase, int ratingValue){
        SQLiteDatabase db = this.getWritableDatabase();

        // Only fra_valoracion changes. No query in this class filters or sorts on it; it comes
        // back only inside the Frase built from the row.
        ContentValues values = new ContentValues();
        values.put("fra_valoracion", ratingValue);

        if(db!=null){
            db.update(phrasesTable,values,"fra_id=?", new String[]{String.valueOf(phrase.id)});
            db.close();
        }
    }

    // Establece la imagen completa de una frase
    public void setPhraseFullImage(int phraseId, byte[] imgComplete){
        SQLiteDatabase db = this.getWritableDatabase();

        // Writes only fra_img_completa, the column every reader passes as constructor argument
        // index 7; fra_img is left untouched.
        ContentValues values = new ContentValues();
        values.put("fra_img_completa", imgComplete);

        if(db!=null){
            db.update(phrasesTable,values,"fra_id=?", new String[]{String.valueOf(phraseId)});
            db.close();
        }
    }

    // Borra una categoria y todas sus subcategorias y frases
    public void deleteCategory(int categoryId){
        SQLiteDatabase db = this.getWritableDatabase();

        // Runs three separate deletes with no enclosing transaction: first the category row, then
        // every subcategory whose sub_cat_id matches, then every phrase whose fra_cat_id matches.
        // Phrases inside the subcategories are removed only if they carry this fra_cat_id.
        if(db!=null){
            db.delete("Categorias","cat_id=?", new String[]{String.valueOf(categoryId)});
            db.delete("Subcategorias","sub_cat_id=?", new String[]{String.valueOf(categoryId)});
            db.delete("Frases","fra_cat_id=?", new String[]{String.valueOf(categoryId)});

            db.close();
        }
    }

    // Borra una subcategoria y todas sus frases
    public void deleteSubcategory(int subcategoryId){
        SQLiteDatabase db = this.getWritableDatabase();

        // Removes the subcategory row, then the phrases with that fra_sub_id. An id of 0 matches
        // every phrase filed directly under a category, so all of those would be deleted.
        if(db!=null){
            db.delete("Subcategorias","sub_id=?", new String[]{String.valueOf(subcategoryId)});
            db.delete("Frases","fra_sub_id=?", new String[]{String.valueOf(subcategoryId)});

            db.close();
        }
    }

    // Borra una frase
    public void deletePhrase(int phraseId){
        SQLiteDatabase db = this.getWritableDatabase();

        if(db!=null){
            // An id that is not stored changes nothing.
            db.delete("Frases","fra_id=?", new String[]{String.valueOf(phraseId)});
            db.close();
        }
    }

    // Comprueba si existe una frase
    public boolean phraseExists(int phraseId){
        boolean result = false;
        SQLiteDatabase db = this.getReadableDatabase();
        if(db!=null){
            // The id is compared as quoted text. Because fra_id has INTEGER affinity, SQLite
            // converts '42' to 42 before comparing, so phraseExists(42) finds row 42. getCount
            // runs the query to its end, and since fra_id is the primary key the count is 0 or 1.
            String query = "SELECT fra_id FROM Frases WHERE fra_id ='"+ phraseId +"'";

            Cursor c = db.rawQuery(query, null);
            if( c.getCount() != 0){
                result = true;
            }

            c.close();
            db.close();
        }

        return result;
    }

    // Comprueba si una subcategoria tiene frases nuevas
    public boolean hasNewPhrasesInSubcategory(int subcategoryId){
        boolean result = false;
        SQLiteDatabase db = this.getReadableDatabase();
        if(db!=null){
            String query = "SELECT fra_id FROM Frases WHERE fra_sub_id= "+ subcategoryId +" AND fra_nuevo = 1 AND fra_id IN (SELECT fra_id FROM Frases WHERE fra_cat_id IN (SELECT cat_id FROM Categorias WHERE cat_tipos_movil!= 'Android'AND cat_tipos_movil!= 'Todos') AND (fra_sub_id IN (SELECT sub_id FROM Subcategorias WHERE sub_tipos_movil!= 'Android' AND sub_tipos_movil!= 'Todos' ) OR fra_sub_id= 0)AND fra_tipos_movil!= 'Android' AND fra_tipos_movil!= 'Todos' ORDER BY fra_fecha_creacion DESC LIMIT 50)";

            Cursor c = db.rawQuery(query, null);
            if( c.getCount() > 0){
                result = true;
            }

            c.close();
            db.close();
        }

        return result;
    }

    // Comprueba si una categoria tiene frases nuevas
    public boolean hasNewPhrasesInCategory(int categoryId){
        boolean result = false;
        SQLiteDatabase db = this.getReadableDatabase();
        if(db!=null){
            // Same window as hasNewPhrasesInSubcategory, but narrowed by fra_cat_id. It therefore
            // also sees new phrases inside the category's subcategories when they carry this
            // category id. getCategoriesWithPhrases calls it once per category row.
            String query = "SELECT fra_id FROM Frases WHERE fra_cat_id= "+ categoryId +" AND fra_nuevo = 1 AND fra_id IN (SELECT fra_id FROM Frases WHERE fra_cat_id IN (SELECT cat_id FROM Categorias WHERE cat_tipos_movil!= 'Android'AND cat_tipos_movil!= 'Todos') AND (fra_sub_id IN (SELECT sub_id FROM Subcategorias WHERE sub_tipos_movil!= 'Android' AND sub_tipos_movil!= 'Todos' ) OR fra_sub_id= 0)AND fra_tipos_movil!= 'Android' AND fra_tipos_movil!= 'Todos' ORDER BY fra_fecha_creacion DESC LIMIT 50)";

            Cursor c = db.rawQuery(query, null);
            if( c.getCount() > 0){
                result = true;
            }

            c.close();
            db.close();
        }

        return result;
    }

    // Comprueba si una categoria tiene subcategorías
    public boolean hasSubcategories(int categoryId){
        boolean result = false;
        SQLiteDatabase db = this.getReadableDatabase();
        if(db!=null){
            // Lists the category's visible subcategories. A NULL sub_tipos_movil fails the !=
            // tests under SQL's three-valued logic, so such rows count as hidden too. Phrase
            // counts are not checked, so a subcategory with no visible phrases still makes the
            // result true.
            String query = "SELECT sub_id FROM Subcategorias WHERE sub_cat_id= "+ categoryId +" AND sub_tipos_movil!= 'Android' AND sub_tipos_movil!= 'Todos' ORDER BY sub_texto ASC";

            Cursor c = db.rawQuery(query, null);
            if(c != null){
                if(c.moveToFirst()){
                    // The loop sets the same flag on every row, so the result is true exactly when
                    // at least one row came back. The ORDER BY has no effect on it.
                    do {
                        result = true;
                    }while (c.moveToNext());
                }

                c.close();
            }

            db.close();
        }

        return result;
    }

    // Obtiene una frase por su id
    public Frase getPhrase(int phraseId){
        Frase phrase = null;

        SQLiteDatabase db = this.getReadableDatabase();

        if(db!=null){
            String[] columns = {"fra_id", "fra_sub_id", "fra_cat_id", "fra_app_id", "fra_texto",
                                "fra_respuesta", "fra_img", "fra_img_completa", "fra_fecha_creacion",
                                "fra_fecha_modificacion", "fra_fecha_acceso", "fra_favorita",
                                "fra_valoracion", "fra_oculta", "fra_tipos_movil", "fra_notificacion", "fra_nuevo",
                                "fra_url", "fra_img_tipo", "fra_archivo_tipo"};

            // A parameterised lookup on the primary key, so at most one row comes back. With no
            // row, the method returns null.
            Cursor c = db.query("Frases", columns,"fra_id=?", new String[]{String.valueOf(phraseId)}, null, null, null, null);

            if(c != null){
                if(c.moveToFirst()){
                    // Arguments follow the column array above one for one: ints for the ids,
                    // strings for text, blobs at 6 and 7, and longs for the three dates at 8 to
                    // 10.
                    phrase = new Frase(c.getInt(0), c.getInt(1), c.getInt(2),c.getInt(3),
                                       c.getString(4), c.getString(5),c.getBlob(6),c.getBlob(7),
                                       c.getLong(8), c.getLong(9),c.getLong(10), c.getInt(11),
                                       c.getInt(12), c.getString(13),c.getString(14), c.getInt(15),c.getInt(16),
                                       c.getString(17),c.getString(18), c.getString(19));
                }

                c.close();
            }

            db.close();
        }
        return phrase;
    }

    // Obtiene las ultimas frases visibles
    public ArrayList<Frase> getAllPhrases(){
        ArrayList<Frase> phraseList = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        if(db!=null){
            // This is the join form of the visibility filter. The INNER JOIN drops phrases whose
            // fra_cat_id has no category row. The LEFT JOIN keeps phrases with fra_sub_id 0, whose
            // sub_tipos_movil is NULL and passes the IS NULL test. This form also admits a phrase
            // whose subcategory row is missing or has a NULL sub_tipos_movil, which the
            // IN-subquery window rejects. The result is the newest 50 visible phrases, newest
            // first.
            String query = "SELECT fra_id, fra_sub_id, fra_cat_id, fra_app_id, fra_texto, fra_respuesta, fra_img, fra_img_completa, fra_fecha_creacion, fra_fecha_modificacion, fra_fecha_acceso, fra_favorita, fra_valoracion, fra_oculta, fra_tipos_movil, fra_notificacion, fra_nuevo, fra_url, fra_img_tipo, fra_archivo_tipo "+
                           "FROM Frases "+
                           "INNER JOIN Categorias ON Frases.fra_cat_id=Categorias.cat_id "+
                           "LEFT JOIN Subcategorias ON Frases.fra_sub_id=Subcategorias.sub_id "+
                           "WHERE ( cat_tipos_movil != 'Android' AND cat_tipos_movil != 'Todos' AND ( (sub_tipos_movil != 'Android' AND sub_tipos_movil != 'Todos') OR sub_tipos_movil IS NULL ) AND " +
                           "fra_tipos_movil != 'Android' AND fra_tipos_movil != 'Todos') "+
                           "ORDER BY fra_fecha_creacion DESC LIMIT 50";

            Cursor c = db.rawQuery(query, null);

            if(c != null){
                if(c.moveToFirst()){
                    do {
                        Frase frase = new Frase(c.getInt(0), c.getInt(1), c.getInt(2),c.getInt(3),
                                                c.getString(4), c.getString(5), c.getBlob(6),c.getBlob(7),
                                                c.getLong(8),c.getLong(9),c.getLong(10),c.getInt(11),
                                                c.getInt(12),c.getString(13),c.getString(14),c.getInt(15),c.getInt(16),
                                                c.getString(17),c.getString(18),c.getString(19));
                        phraseList.add(frase);
                    }while (c.moveToNext());
                }

                c.close();
            }

            db.close();
        }

        return phraseList;
    }

    // Obtiene todas las categorias
    public ArrayList<Categoria> getCategories(){
        ArrayList<Categoria> categoryList = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        if(db!=null){
            // Two correlated subqueries run per category row. numfrasesnuevas counts this cat_id's
            // visible phrases with fra_nuevo=1, and numfrasestotales counts all its visible
            // phrases. Both use the join form of the filter and ignore the 50-phrase window. For
            // example, a category with 3 visible phrases, one of them new, gets hasNewPhrases true
            // and phraseCount 3.
            String query =  "SELECT cat_id, cat_texto, cat_descripcion, cat_img, cat_fecha_modificacion, cat_fecha_ultimainsercion, cat_oculta, cat_tipos_movil, cat_nuevo, ( "+
                                "SELECT COUNT(fra_id) FROM Frases "+
                                "LEFT JOIN Subcategorias ON Frases.fra_sub_id=Subcategorias.sub_id "+
                                "WHERE (fra_cat_id=cat_id AND "+
                                "fra_tipos_movil != 'Android' AND "+
                                "fra_tipos_movil != 'Todos' AND "+
                                "fra_nuevo=1 AND "+
                                "( (sub_tipos_movil != 'Android' AND sub_tipos_movil != 'Todos') OR sub_tipos_movil IS NULL ) "+
                            ") ) AS numfrasesnuevas, ( "+
                                "SELECT COUNT(fra_id) FROM Frases "+
                                "LEFT JOIN Subcategorias ON Frases.fra_sub_id=Subcategorias.sub_id "+
                                "WHERE (fra_cat_id=cat_id AND "+
                                "fra_tipos_movil != 'Android' AND "+
                                "fra_tipos_movil != 'Todos' AND "+
                                "( (sub_tipos_movil != 'Android' AND sub_tipos_movil != 'Todos') OR sub_tipos_movil IS NULL ) "+
                            ") ) AS numfrasestotales "+
                            "FROM Categorias WHERE (cat_tipos_movil!= 'Android' AND cat_tipos_movil!= 'Todos') ORDER BY cat_texto ASC";

            Cursor c = db.rawQuery(query, null);

            if(c != null){
                if(c.moveToFirst()){
                    do {
                        Categoria category = new Categoria(c.getInt(0), c.getString(1), c.getString(2), c.getBlob(3),
                                c.getLong(4), c.getLong(5), c.getString(6), c.getString(7), c.getInt(8));
                        category.hasNewPhrases = c.getInt(9) > 0;
                        category.phraseCount = c.getInt(10);

                        // Categories with a visible phrase total of 0 are dropped here rather than
                        // in SQL, so the list holds only categories with something to show.
                        if(category.phraseCount>0) {
                            categoryList.add(category);
                        }
                    }while (c.moveToNext());
                }

                c.close();
            }

            db.close();
        }

        return categoryList;
    }

    // Obtiene las subcategorias de una categoria
    public ArrayList<Category> getSubcategories(int categoryId){
        ArrayList<Category> subcategoryList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        if(db!=null){
            // The two per-row counts match phrases by fra_sub_id and check only the phrase's own
            // tipos_movil, not the parent category's. The category id is concatenated into the SQL
            // as an int.
            String query =  "SELECT sub_id, sub_cat_id, sub_texto, sub_descripcion, sub_img, sub_fecha_creacion, sub_fecha_modificacion, sub_fecha_ultimainsercion, sub_oculta, sub_tipos_movil, sub_nuevo, "+
                            "( SELECT COUNT(fra_id) FROM Frases WHERE (fra_sub_id=sub_id AND fra_nuevo = 1 AND fra_tipos_movil!='Android' AND fra_tipos_movil!= 'Todos') ) AS numfrasesnuevas, "+
                            "( SELECT COUNT(fra_id) FROM Frases WHERE (fra_sub_id=sub_id AND fra_tipos_movil!='Android' AND fra_tipos_movil!='Todos') ) AS numfrases "+
                            "FROM Subcategorias WHERE (sub_cat_id= "+ categoryId +" AND sub_tipos_movil!= 'Android' AND sub_tipos_movil!= 'Todos') ORDER BY sub_texto ASC";

            Cursor c = db.rawQuery(query, null);
            if(c != null){
                if(c.moveToFirst()){
                    do {
                        Category subcategory = new Category(c.getInt(0), c.getInt(1), c.getString(2), c.getString(3), c.getBlob(4), c.getLong(5), c.getLong(6), c.getLong(7), c.getString(8), c.getString(9), c.getInt(10));
                        subcategory.hasNewPhrases = c.getInt(11) > 0;
                        subcategory.phraseCount = c.getInt(12);

                        // As in getCategories, subcategories with zero visible phrases are left
                        // out.
                        if(subcategory.phraseCount>0) {
                            subcategoryList.add(subcategory);
                        }
                    }while (c.moveToNext());
                }

                c.close();
            }

            db.close();
        }

        return subcategoryList;
    }

    // Obtiene las frases de una subcategoria
    public ArrayList<Frase> getPhrasesBySubcategory(int subcategoryId){
        ArrayList<Frase> fraseList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        if(db!=null){
            // SELECT * returns the Frases columns in table order, so the indexes 0 to 19 below
            // depend on the CREATE TABLE order. The result is every visible phrase of the
            // subcategory, newest first, with no limit and no check of the parents' tipos_movil.
            String query = "SELECT * FROM Frases WHERE fra_sub_id= "+ subcategoryId +
                           " AND fra_tipos_movil!= 'Android' AND fra_tipos_movil!= 'Todos'" +
                           " ORDER BY fra_fecha_creacion DESC";

            Cursor c = db.rawQuery(query, null);
            if(c != null){
                if(c.moveToFirst()){
                    do {
                        Frase frase = new Frase(c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3), c.getString(4), c.getString(5), c.getBlob(6), c.getBlob(7), c.getLong(8), c.getLong(9), c.getLong(10), c.getInt(11), c.getInt(12), c.getString(13), c.getString(14), c.getInt(15), c.getInt(16), c.getString(17), c.getString(18), c.getString(19));
                        fraseList.add(frase);
                    }while (c.moveToNext());
                }

                c.close();
            }

            db.close();
        }

        return fraseList;
    }

    // Obtiene las ultimas frases de una subcategoria
    public ArrayList<Frase> getTopPhrasesBySubcategory(int subcategoryId){
        ArrayList<Frase> fraseList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        if(db!=null){
            // Restricts the shared 50-phrase window to this subcategory. It returns at most 50
            // rows, and never a phrase outside the newest 50 in the database. The outer SELECT has
            // no ORDER BY, so SQLite decides the row order.
            String query = "SELECT * FROM Frases WHERE fra_sub_id= "+ subcategoryId +
                           " AND fra_id IN "+
                           "(SELECT fra_id FROM Frases WHERE fra_cat_id IN "+
                           "(SELECT cat_id FROM Categorias WHERE cat_tipos_movil!= 'Android'AND cat_tipos_movil!= 'Todos') "+
                           "AND (fra_sub_id IN "+
                           "(SELECT sub_id FROM Subcategorias WHERE sub_tipos_movil!= 'Android' AND sub_tipos_movil!= 'Todos' ) OR fra_sub_id= 0)"+
                           "AND fra_tipos_movil!= 'Android' AND fra_tipos_movil!= 'Todos' "+
                           "ORDER BY fra_fecha_creacion DESC LIMIT 50)";

            Cursor c = db.rawQuery(query, null);
            if(c != null){
                if(c.moveToFirst()){
                    do {
                        Frase frase = new Frase(c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3), c.getString(4), c.getString(5), c.getBlob(6), c.getBlob(7), c.getLong(8), c.getLong(9), c.getLong(10), c.getInt(11), c.getInt(12), c.getString(13), c.getString(14), c.getInt(15), c.getInt(16), c.getString(17), c.getString(18), c.getString(19));
                        fraseList.add(frase);
                    }while (c.moveToNext());
                }

                c.close();
            }

            db.close();
        }

        return fraseList;
    }

    // Obtiene las frases favoritas de una subcategoria
    public ArrayList<Frase> getFavoritePhrasesBySubcategory(int subcategoryId){
        ArrayList<Frase> fraseList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        if(db!=null){
            // Returns all favorites (fra_favorita=1) of the subcategory, newest first, checking
            // only the phrase's own tipos_movil.
            String query = "SELECT * FROM Frases WHERE fra_sub_id= "+ subcategoryId +
                           " AND fra_tipos_movil!= 'Android' AND fra_tipos_movil!= 'Todos' AND fra_favorita=1" +
                           " ORDER BY fra_fecha_creacion DESC";

            Cursor c = db.rawQuery(query, null);
            if(c != null){
                if(c.moveToFirst()){
                    do {
                        Frase frase = new Frase(c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3), c.getString(4), c.getString(5), c.getBlob(6), c.getBlob(7), c.getLong(8), c.getLong(9), c.getLong(10), c.getInt(11), c.getInt(12), c.getString(13), c.getString(14), c.getInt(15), c.getInt(16), c.getString(17), c.getString(18), c.getString(19));
                        fraseList.add(frase);
                    }while (c.moveToNext());
                }

                c.close();
            }

            db.close();
        }

        return fraseList;
    }

    // Obtiene las subcategorias de una categoria que tienen frases favoritas
    public ArrayList<Category> getFavoriteSubcategories(int categoryId){
        ArrayList<Category> subcategoryList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        if(db!=null){
            // The subquery collects the fra_sub_id of every favorite phrase that passes all three
            // tipos_movil tests. Because it INNER JOINs subcategorias, phrases with fra_sub_id 0
            // never contribute. The outer query keeps this category's subcategories, and SELECT *
            // yields the 11 Subcategorias columns in table order for the constructor below.
            String query = "SELECT * FROM subcategorias WHERE sub_cat_id="+categoryId+
                           " AND sub_id IN"+
                           " (SELECT fra_sub_id FROM frases"+
                           " INNER JOIN categorias ON frases.fra_cat_id=categorias.cat_id"+
                           " INNER JOIN subcategorias ON frases.fra_sub_id=subcategorias.sub_id"+
                           " WHERE ((fra_tipos_movil!= 'Android' AND fra_tipos_movil!= 'Todos' AND fra_favorita=1) AND"+
                           " (cat_tipos_movil!= 'Android' AND cat_tipos_movil!= 'Todos') AND"+
                           " (sub_tipos_movil!= 'Android' AND sub_tipos_movil!= 'Todos')))";

            Cursor c = db.rawQuery(query, null);
            if(c != null){
                if(c.moveToFirst()){
                    do {
                        Category subcategory = new Category(c.getInt(0), c.getInt(1), c.getString(2), c.getString(3), c.getBlob(4), c.getLong(5), c.getLong(6), c.getLong(7), c.getString(8), c.getString(9), c.getInt(10));
                        // This count uses only the phrase filter and fra_favorita=1 for this
                        // subcategory, with no limit. It closes the database once, so a reference is
                        // taken for it first: the cursor may need the database to fill its next window.
                        db.acquireReference();
                        subcategory.phraseCount = countFavoritePhrasesBySubcategory(subcategory.id);

                        // Every subcategory the SQL kept has at least one favorite passing the
                        // phrase filter, which the count also includes. This check therefore drops
                        // a row only if the data changed between the two queries.
                        if(subcategory.phraseCount>0) {
                            subcategoryList.add(subcategory);
                        }
                    }while (c.moveToNext());
                }

                c.close();
            }

            db.close();
        }

        return subcategoryList;
    }

    // Obtiene las frases de una categoria que no pertenecen a ninguna subcategoria
    public ArrayList<Frase> getPhrasesByCategory(int categoryId){
        ArrayList<Frase> fraseList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        if(db!=null){
            // Returns only phrases filed directly under the category (fra_sub_id=0), newest first,
            // with no limit. The category's own tipos_movil is not checked.
            String query = "SELECT * FROM Frases WHERE fra_cat_id= "+ categoryId +
                           " AND fra_sub_id=0 AND fra_tipos_movil!= 'Android' AND fra_tipos_movil!= 'Todos'" +
                           " ORDER BY fra_fecha_creacion DESC";

            Cursor c = db.rawQuery(query, null);
            if(c != null){
                if(c.moveToFirst()){
                    do {
                        Frase frase = new Frase(c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3), c.getString(4), c.getString(5), c.getBlob(6), c.getBlob(7), c.getLong(8), c.getLong(9), c.getLong(10), c.getInt(11), c.getInt(12), c.getString(13), c.getString(14), c.getInt(15), c.getInt(16), c.getString(17), c.getString(18), c.getString(19));
                        fraseList.add(frase);
                    }while (c.moveToNext());
                }

                c.close();
            }

            db.close();
        }

        return fraseList;
    }

    // Obtiene las ultimas frases de una categoria
    public ArrayList<Frase> getTopPhrasesByCategory(int categoryId){
        ArrayList<Frase> fraseList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        if(db!=null){
            // Works like getTopPhrasesBySubcategory but selects by fra_cat_id. Phrases from the
            // category's subcategories are included when they fall in the 50-phrase window.
            String query = "SELECT * FROM Frases WHERE fra_cat_id= "+ categoryId +
                           " AND fra_id IN "+
                           "(SELECT fra_id FROM Frases WHERE fra_cat_id IN "+
                           "(SELECT cat_id FROM Categorias WHERE cat_tipos_movil!= 'Android'AND cat_tipos_movil!= 'Todos') "+
                           "AND (fra_sub_id IN "+
                           "(SELECT sub_id FROM Subcategorias WHERE sub_tipos_movil!= 'Android' AND sub_tipos_movil!= 'Todos' ) OR fra_sub_id= 0)"+
                           "AND fra_tipos_movil!= 'Android' AND fra_tipos_movil!= 'Todos' "+
                           "ORDER BY fra_fecha_creacion DESC LIMIT 50)";

            Cursor c = db.rawQuery(query, null);
            if(c != null){
                if(c.moveToFirst()){
                    do {
                        Frase frase = new Frase(c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3), c.getString(4), c.getString(5), c.getBlob(6), c.getBlob(7), c.getLong(8), c.getLong(9), c.getLong(10), c.getInt(11), c.getInt(12), c.getString(13), c.getString(14), c.getInt(15), c.getInt(16), c.getString(17), c.getString(18), c.getString(19));
                        fraseList.add(frase);
                    }while (c.moveToNext());
                }

                c.close();
            }

            db.close();
        }

        return fraseList;
    }

    // Obtiene las frases favoritas de una categoria que no pertenecen a ninguna subcategoria
    public ArrayList<Frase> getFavoritePhrasesByCategory(int categoryId){
        ArrayList<Frase> fraseList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        if(db!=null){
            // Returns favorites filed directly under the category. Favorites inside its
            // subcategories come from getFavoritePhrasesBySubcategory.
            String query = "SELECT * FROM Frases WHERE fra_cat_id= "+ categoryId +
                           " AND fra_sub_id=0 AND fra_tipos_movil!= 'Android' AND fra_tipos_movil!= 'Todos'" +
                           " AND fra_favorita=1" +
                           " ORDER BY fra_fecha_creacion DESC";

            Cursor c = db.rawQuery(query, null);
            if(c != null){
                if(c.moveToFirst()){
                    do {
                        Frase frase = new Frase(c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3), c.getString(4), c.getString(5), c.getBlob(6), c.getBlob(7), c.getLong(8), c.getLong(9), c.getLong(10), c.getInt(11), c.getInt(12), c.getString(13), c.getString(14), c.getInt(15), c.getInt(16), c.getString(17), c.getString(18), c.getString(19));
                        fraseList.add(frase);
                    }while (c.moveToNext());
                }

                c.close();
            }

            db.close();
        }

        return fraseList;
    }

    // Obtiene las categorias que tienen frases
    public ArrayList<Categoria> getCategoriesWithPhrases(){
        ArrayList<Categoria> categoryList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        if(db!=null){
            // Returns each category that owns at least one phrase in the shared 50-phrase window.
            // IN yields each matching category once, however many of its phrases are in the
            // window, and the outer query sets no order.
            String query = "SELECT cat_id, cat_texto, cat_descripcion, cat_img, cat_fecha_modificacion, cat_fecha_ultimainsercion, cat_oculta, cat_tipos_movil, cat_nuevo " +
                           "FROM categorias " +
                           "WHERE cat_id IN "+
                           "(SELECT fra_cat_id FROM Frases "+
                           "WHERE fra_cat_id IN "+
                           "(SELECT cat_id FROM Categorias WHERE cat_tipos_movil!= 'Android'AND cat_tipos_movil!= 'Todos') "+
                           "AND (fra_sub_id IN "+
                           "(SELECT sub_id FROM Subcategorias WHERE sub_tipos_movil!= 'Android' AND sub_tipos_movil!= 'Todos' ) OR fra_sub_id= 0)"+
                           "AND fra_tipos_movil!= 'Android' AND fra_tipos_movil!= 'Todos' "+
                           "ORDER BY fra_fecha_creacion DESC LIMIT 50)";

            Cursor c = db.rawQuery(query, null);

            if(c != null){
                if(c.moveToFirst()){
                    do {
                        Categoria category = new Categoria(c.getInt(0), c.getString(1), c.getString(2), c.getBlob(3), c.getLong(4), c.getLong(5), c.getString(6), c.getString(7), c.getInt(8));
                        // The flag and the count each run their own query per category row, and each
                        // closes the database once. A reference is taken for each first, so the
                        // database stays open for the cursor, which may need it to fill its next window.
                        db.acquireReference();
                        category.hasNewPhrases = hasNewPhrasesInCategory(category.id);
                        db.acquireReference();
                        category.phraseCount = countPhrasesByCategory(category.id);

                        // countPhrasesByCategory counts this category within the same window, so
                        // the value is at least 1 for each returned row unless the data changed in
                        // between.
                        if(category.phraseCount>0) {
                            categoryList.add(category);
                        }
                    }while (c.moveToNext());
                }

                c.close();
            }

            db.close();
        }

        return categoryList;
    }

    // Obtiene las subcategorias de una categoria que tienen frases
    public ArrayList<Category> getSubcategoriesWithPhrases(int categoryId){
        ArrayList<Category> subcategorytList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        if(db!=null){
            // Uses the same window, matched on fra_sub_id and limited to subcategories of the
            // given category.
            String query =  "SELECT * " +
                            "FROM subcategorias " +
                            "WHERE sub_cat_id= "+ categoryId +" AND "+
                            "sub_id IN "+
                            "(SELECT fra_sub_id FROM Frases "+
                            "WHERE fra_cat_id IN "+
                            "(SELECT cat_id FROM Categorias WHERE cat_tipos_movil!= 'Android'AND cat_tipos_movil!= 'Todos') "+
                            "AND (fra_sub_id IN "+
                            "(SELECT sub_id FROM Subcategorias WHERE sub_tipos_movil!= 'Android' AND sub_tipos_movil!= 'Todos' ) OR fra_sub_id= 0)"+
                            "AND fra_tipos_movil!= 'Android' AND fra_tipos_movil!= 'Todos' "+
                            "ORDER BY fra_fecha_creacion DESC LIMIT 50)";

            Cursor c = db.rawQuery(query, null);

            if(c != null){
                if(c.moveToFirst()){
                    do {
                        // SELECT * on Subcategorias gives its 11 columns in table order, which is
                        // the order the Category constructor receives them here.
                        Category subcategory = new Category(c.getInt(0), c.getInt(1), c.getString(2), c.getString(3), c.getBlob(4), c.getLong(5), c.getLong(6), c.getLong(7), c.getString(8), c.getString(9), c.getInt(10));
                        // As in getCategoriesWithPhrases, a reference for each helper below keeps the
                        // database open for the cursor.
                        db.acquireReference();
                        subcategory.hasNewPhrases = hasNewPhrasesInSubcategory(subcategory.id);
                        db.acquireReference();
                        subcategory.phraseCount = countVisibleSubcategoryPhrases(subcategory.id);

                        if(subcategory.phraseCount>0) {
                            subcategorytList.add(subcategory);
                        }
                    }while (c.moveToNext());
                }

                c.close();
            }

            db.close();
        }

        return subcategorytList;
    }

    // Obtiene las categorías que tienen frases favoritas
    public ArrayList<Categoria> getCategoriesWithFavorites(){
        ArrayList<Categoria> categoryList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        if(db!=null){
            // Joins every visible favorite to its category and groups by cat_id, so each category
            // with at least one such favorite appears once, ordered by cat_texto. All selected
            // columns come from Categorias, so every row of a group carries the same values.
            String query = "SELECT cat_id, cat_texto, cat_descripcion, cat_img, cat_fecha_modificacion, cat_fecha_ultimainsercion, cat_oculta, cat_tipos_movil, cat_nuevo "+
                           "FROM Frases "+
                           "INNER JOIN Categorias ON Frases.fra_cat_id=Categorias.cat_id "+
                           "LEFT JOIN Subcategorias ON Frases.fra_sub_id=Subcategorias.sub_id "+
                           "WHERE ( fra_tipos_movil!= 'Android' AND fra_tipos_movil!= 'Todos' AND fra_favorita=1 AND " +
                           "cat_tipos_movil!= 'Android' AND cat_tipos_movil!= 'Todos' AND " +
                           "( (sub_tipos_movil != 'Android' AND sub_tipos_movil != 'Todos') OR sub_tipos_movil IS NULL ) ) "+
                           "GROUP BY cat_id "+
                           "ORDER BY cat_texto ASC";

            Cursor c = db.rawQuery(query, null);

            if(c != null){
                if(c.moveToFirst()){
                    do {
                        Categoria category = new Categoria(c.getInt(0), c.getString(1), c.getString(2), c.getBlob(3), c.getLong(4), c.getLong(5), c.getString(6), c.getString(7), c.getInt(8));
                        // This count applies the same filters as the grouping query, narrowed to
                        // this cat_id. A reference taken for it keeps the database open for the cursor
                        // when the count closes it.
                        db.acquireReference();
                        category.phraseCount = countFavoritePhrasesByCategory(category.id);

                        if(category.phraseCount>0) {
                            categoryList.add(category);
                        }
                    }while (c.moveToNext());
                }

                c.close();
            }

            db.close();
        }

        return categoryList;
    }

    // Obtiene las frases favoritas
    public ArrayList<Frase> getFavoritePhrases(){
        ArrayList<Frase> phraseList = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        if(db!=null){
            // Returns every visible favorite across all categories, newest first, with no 50-row
            // limit, using the join form of the filter.
            String query = "SELECT fra_id, fra_sub_id, fra_cat_id, fra_app_id, fra_texto, fra_respuesta, fra_img, fra_img_completa, fra_fecha_creacion, fra_fecha_modificacion, fra_fecha_acceso, fra_favorita, fra_valoracion, fra_oculta, fra_tipos_movil, fra_notificacion, fra_nuevo, fra_url, fra_img_tipo, fra_archivo_tipo "+
                           "FROM Frases "+
                           "INNER JOIN Categorias ON Frases.fra_cat_id=Categorias.cat_id "+
                           "LEFT JOIN Subcategorias ON Frases.fra_sub_id=Subcategorias.sub_id "+
                           "WHERE ( cat_tipos_movil != 'Android' AND cat_tipos_movil != 'Todos' AND ( (sub_tipos_movil != 'Android' AND sub_tipos_movil != 'Todos') OR sub_tipos_movil IS NULL ) AND "+
                           "fra_tipos_movil != 'Android' AND fra_tipos_movil != 'Todos' AND fra_favorita=1" +
                           " ) "+
                           "ORDER BY fra_fecha_creacion DESC";

            Cursor c = db.rawQuery(query, null);

            if(c != null){
                if(c.moveToFirst()){
                    do {
                        Frase frase = new Frase(c.getInt(0), c.getInt(1), c.getInt(2),c.getInt(3),
                                                c.getString(4), c.getString(5), c.getBlob(6),c.getBlob(7),
                                                c.getLong(8),c.getLong(9),c.getLong(10),c.getInt(11),
                                                c.getInt(12),c.getString(13),c.getString(14),c.getInt(15),c.getInt(16),
                                                c.getString(17),c.getString(18),c.getString(19));
                        phraseList.add(frase);
                    }while (c.moveToNext());
                }

                c.close();
            }

            db.close();
        }

        return phraseList;
    }

    // Obtiene el numero de frases visibles de una categoria
    public int countPhrasesByCategory(int categoryId){
        int phraseCount = 0;
        SQLiteDatabase db = this.getReadableDatabase();

        if(db!=null){
            // Counts by materialising the cursor rather than with SELECT COUNT. Because the window
            // holds at most 50 phrases, the result ranges from 0 to 50.
            String query = "SELECT fra_id FROM Frases WHERE fra_cat_id= "+ categoryId +
                           " AND fra_id IN "+
                           "(SELECT fra_id FROM Frases WHERE fra_cat_id IN "+
                           "(SELECT cat_id FROM Categorias WHERE cat_tipos_movil!= 'Android'AND cat_tipos_movil!= 'Todos') "+
                           "AND (fra_sub_id IN "+
                           "(SELECT sub_id FROM Subcategorias WHERE sub_tipos_movil!= 'Android' AND sub_tipos_movil!= 'Todos' ) OR fra_sub_id= 0)"+
                           "AND fra_tipos_movil!= 'Android' AND fra_tipos_movil!= 'Todos' "+
                           "ORDER BY fra_fecha_creacion DESC LIMIT 50)";

            Cursor c = db.rawQuery(query, null);

            // getCount runs the query to its end to learn the row total.
            phraseCount = c.getCount();

            c.close();
            db.close();
        }

        return phraseCount;
    }

    // Obtiene el numero de frases visibles de una subcategoria
    private int countVisibleSubcategoryPhrases(int subcategoryId){
        int phraseCount = 0;
        SQLiteDatabase db = this.getReadableDatabase();

        if(db!=null){
            // Same as countPhrasesByCategory, but keyed on fra_sub_id. Its only caller,
            // getSubcategoriesWithPhrases, takes a database reference before each call to balance
            // the close below.
            String query = "SELECT fra_id FROM Frases"+
                           " WHERE fra_sub_id= "+ subcategoryId +
                           " AND fra_id IN "+
                           "(SELECT fra_id FROM Frases WHERE fra_cat_id IN "+
                           "(SELECT cat_id FROM Categorias WHERE cat_tipos_movil!= 'Android'AND cat_tipos_movil!= 'Todos') "+
                           "AND (fra_sub_id IN "+
                           "(SELECT sub_id FROM Subcategorias WHERE sub_tipos_movil!= 'Android' AND sub_tipos_movil!= 'Todos' ) OR fra_sub_id= 0)"+
                           "AND fra_tipos_movil!= 'Android' AND fra_tipos_movil!= 'Todos' "+
                           "ORDER BY fra_fecha_creacion DESC LIMIT 50)";

            Cursor c = db.rawQuery(query, null);

            phraseCount = c.getCount();

            c.close();
            db.close();
        }

        return phraseCount;
    }

    // Obtiene el numero total de frases favoritas de una subcategoria
    public int countFavoritePhrasesBySubcategory(int subcategoryId){
        int phraseCount = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        if(db!=null){
            // Applies no window and no category or subcategory check, only the phrase's own
            // tipos_movil and fra_favorita=1. It can therefore count favorites that the
            // parent-filtered favorite queries leave out.
            String query = "SELECT fra_id FROM "+ phrasesTable +
                           " WHERE fra_sub_id= "+ subcategoryId +
                           " AND fra_tipos_movil!= 'Android' AND fra_tipos_movil!= 'Todos' AND fra_favorita=1";

            Cursor c = db.rawQuery(query, null);

            phraseCount = c.getCount();

            c.close();
            db.close();
        }
        return phraseCount;
    }

    // Obtiene el numero total de frases favoritas de una categoria
    public int countFavoritePhrasesByCategory(int categoryId){
        int phraseCount = 0;
        SQLiteDatabase db = this.getReadableDatabase();

        if(db!=null){
            // Counts the category's visible favorites, both those filed directly under it and
            // those in its subcategories, with no 50-row limit.
            String query = "SELECT fra_id FROM Frases "+
                           "INNER JOIN Categorias ON Frases.fra_cat_id=Categorias.cat_id "+
                           "LEFT JOIN Subcategorias ON Frases.fra_sub_id=Subcategorias.sub_id "+
                           "WHERE ( cat_id="+ categoryId +" AND cat_tipos_movil != 'Android' AND cat_tipos_movil != 'Todos' AND ( (sub_tipos_movil != 'Android' AND sub_tipos_movil != 'Todos') OR sub_tipos_movil IS NULL ) AND "+
                           "fra_tipos_movil != 'Android' AND fra_tipos_movil != 'Todos' AND fra_favorita=1" +
                           " ) ";
            Cursor c = db.rawQuery(query, null);

            phraseCount = c.getCount();

            c.close();
            db.close();
        }

        return phraseCount;
    }

    // Obtiene informacion sobre las categorias, subcategorias y frases
    public HashMap<String, String> getSyncState(){
        // Builds a JSON snapshot of every stored category, with no tipos_movil filtering. Each
        // entry holds the category's id and two timestamps, the phrases filed directly under it,
        // its subcategories, and one flat list of the phrases of all its subcategories. The
        // returned map holds the JSON text under "categorias" plus four "si"/"no" flags.
        HashMap<String, String> values = new HashMap<>();
        JSONObject jsonObject = new JSONObject();
        JSONArray categoryArray = new JSONArray();
        int idCategory;
        int idSubcategory;
        String jsonString;
        // Each flag starts at "no" and becomes "si" once its cursor yields a row. None is set
        // back, so each flag means "found for at least one category".
        String categoriesArePresent = "no";
        String phrasesCatArePresent = "no";
        String phrasesSubArePresent = "no";
        String subcategoriesArePresent = "no";

        SQLiteDatabase db = this.getReadableDatabase();

        if(db!=null){
            String query = "SELECT cat_id, cat_fecha_modificacion, cat_fecha_ultimainsercion FROM Categorias";
            // Runs nested cursors on one connection, and each inner cursor is closed before the
            // outer one moves on.
            Cursor categoryCursor = db.rawQuery(query, null);
            if(categoryCursor != null){
                if(categoryCursor.moveToFirst()){
                    do {
                        // Created once per category, so phrasesSubArray gathers the phrases of all
                        // of its subcategories in read order, with no grouping by subcategory.
                        JSONArray subcategoryArray = new JSONArray();
                        JSONArray phrasesSubArray = new JSONArray();
                        idCategory = categoryCursor.getInt(0);

                        String subcategoryQuery = "SELECT sub_id, sub_fecha_modificacion, sub_fecha_ultimainsercion FROM Subcategorias "+
                                        "WHERE sub_cat_id="+ idCategory;
                        // Reads every subcategory of the category, hidden ones included, for its
                        // id and two timestamps.
                        Cursor subcategoryCursor = db.rawQuery(subcategoryQuery, null);
                        if(subcategoryCursor != null){
                            if(subcategoryCursor.moveToFirst()){
                                subcategoriesArePresent = "si";
                                do{
                                    idSubcategory = subcategoryCursor.getInt(0);

                                    String subcategoryPhraseQuery = "SELECT fra_id, fra_fecha_modificacion FROM Frases WHERE fra_sub_id="+ idSubcategory;
                                    Cursor phraseCursor = db.rawQuery(subcategoryPhraseQuery, null);
                                    if(phraseCursor != null){
                                        if(phraseCursor.moveToFirst()){
                                            phrasesSubArePresent = "si";
                                            do {
                                                JSONObject objetoSubFrase = new JSONObject();
                                                try {
                                                    objetoSubFrase.put("fra_id", phraseCursor.getInt(0));
                                                    // A modification time of 0 or less is reported as
                                                    // absent, with existe_fecha_mod "no" and an empty
                                                    // string in place of the number. For example, 1500
                                                    // gives "si" and 1500, while 0 gives "no" and "".
                                                    if( phraseCursor.getLong(1) > 0 ){
                                                        objetoSubFrase.put("existe_fecha_mod", "si");
                                                        objetoSubFrase.put("fra_fecha_modificacion" , phraseCursor.getLong(1));
                                                    } else {
                                                        objetoSubFrase.put("existe_fecha_mod", "no");
                                                        objetoSubFrase.put("fra_fecha_modificacion" , "");
                                                    }
                                                    phrasesSubArray.put(objetoSubFrase);
                                                } catch (JSONException e) {
                                                    // A JSONException drops only this object from its
                                                    // array, and the loop continues with the next row.
                                                    e.printStackTrace();
                                                }
                                            }while (phraseCursor.moveToNext());
                                        }
                                        phraseCursor.close();
                                    }

                                    JSONObject objetoSubcat = new JSONObject();
                                    try {
                                        objetoSubcat.put("sub_id", subcategoryCursor.getInt(0));
                                        if( subcategoryCursor.getLong(1) > 0 ){
                                            objetoSubcat.put("existe_fecha_mod", "si");
                                            objetoSubcat.put("sub_fecha_modificacion" , subcategoryCursor.getLong(1));
                                        } else {
                                            objetoSubcat.put("existe_fecha_mod", "no");
                                            objetoSubcat.put("sub_fecha_modificacion" , "");
                                        }
                                        // Applies the same present/absent rule to the
                                        // last-insertion time, written under
                                        // sub_fecha_ultinsercion.
                                        if( subcategoryCursor.getLong(2) > 0 ){
                                            objetoSubcat.put("existe_fecha_ult", "si");
                                            objetoSubcat.put("sub_fecha_ultinsercion" , subcategoryCursor.getLong(2));
                                        } else {
                                            objetoSubcat.put("existe_fecha_ult", "no");
                                            objetoSubcat.put("sub_fecha_ultinsercion" , "");
                                        }
                                        subcategoryArray.put(objetoSubcat);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }while (subcategoryCursor.moveToNext());
                            }
                            subcategoryCursor.close();
                        }

                        // Selects only phrases with fra_sub_id 0; phrases inside subcategories
                        // were already gathered above by fra_sub_id.
                        String categoryPhraseQuery = "SELECT fra_id, fra_fecha_modificacion FROM Frases WHERE fra_cat_id="+ idCategory +" AND fra_sub_id=0";
                        Cursor categoryPhraseCursor = db.rawQuery(categoryPhraseQuery, null);
                        JSONArray phrasesCatArray = new JSONArray();
                        if(categoryPhraseCursor != null){
                            if(categoryPhraseCursor.moveToFirst()){
                                do {
                                    JSONObject objetoCatFrase = new JSONObject();
                                    try {
                                        objetoCatFrase.put("fra_id", categoryPhraseCursor.getInt(0));
                                        if( categoryPhraseCursor.getLong(1) > 0 ){
                                            objetoCatFrase.put("existe_fecha_mod", "si");
                                            objetoCatFrase.put("fra_fecha_modificacion" , categoryPhraseCursor.getLong(1));
                                        } else {
                                            objetoCatFrase.put("existe_fecha_mod", "no");
                                            objetoCatFrase.put("fra_fecha_modificacion" , "");
                                        }
                                        phrasesCatArray.put(objetoCatFrase);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }while (categoryPhraseCursor.moveToNext());
                                phrasesCatArePresent = "si";
                            }
                            categoryPhraseCursor.close();
                        }

                        JSONObject objeto = new JSONObject();
                        try {
                            // The category object is built last so it can embed the three arrays
                            // filled above, under frases_categorias, subcategorias and
                            // frases_subcategorias.
                            objeto.put("cat_id", categoryCursor.getInt(0));
                            if( categoryCursor.getLong(1) > 0 ){
                                objeto.put("existe_fecha_mod", "si");
                                objeto.put("cat_fecha_modificacion" , categoryCursor.getLong(1));
                            } else {
                                objeto.put("existe_fecha_mod", "no");
                                objeto.put("cat_fecha_modificacion" , "");
                            }
                            if( categoryCursor.getLong(2) > 0 ){
                                objeto.put("existe_fecha_ult", "si");
                                objeto.put("cat_fecha_ultinsercion" , categoryCursor.getLong(2));
                            } else {
                                objeto.put("existe_fecha_ult", "no");
                                objeto.put("cat_fecha_ultinsercion" , "");
                            }
                            objeto.put("frases_categorias", phrasesCatArray);
                            objeto.put("subcategorias", subcategoryArray);
                            objeto.put("frases_subcategorias", phrasesSubArray);
                            categoryArray.put(objeto);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }while (categoryCursor.moveToNext());
                    // Set only when the category cursor returned a row. An empty Categorias table
                    // leaves "no" and an empty "categorias" array.
                    categoriesArePresent = "si";
                }
                categoryCursor.close();
            }
            db.close();
        }
        try {
            jsonObject.put("categorias", categoryArray);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        // An empty catalogue still yields the wrapper object, {"categorias":[]}.
        jsonString = jsonObject.toString();

        values.put("categorias", jsonString);
        values.put("existenCategorias", categoriesArePresent);
        values.put("existenCategoriasSubcategorias", subcategoriesArePresent);
        values.put("existenFrasesCat", phrasesCatArePresent);
        values.put("existenFrasesSub", phrasesSubArePresent);

        return values;
    }
}
