/*
 * Keeps a local phrase database in step with a remote API and sends device statistics to it.
 * requestModificationCheck sends the stored sync state; the response comes back through the single
 * Connexion listener, which deletes, inserts or updates categories, subcategories and phrases in
 * PhraseDatabase. If the response hit a limit or left a category or subcategory unfinished, the
 * listener broadcasts a table reload and the running visible-phrase count, then issues another
 * check. Rounds chain this way until a complete response reports the total to
 * SyncListener.onPhrasesChanged. Image, rating, favourite and user-check requests share the same
 * sendRequest path, and their responses are told apart by task name.
 */
package com.veltavex.frases;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import com.dorrovio.utils.Connexion;
import com.dorrovio.utils.UtilsFunctions;
import com.dorrovio.utils.ConnexionListener;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance owns one Connexion, and the constructor installs its only listener, so listener,
 * context and pendingPhraseCount are shared by every request this instance sends. setContext must
 * run before any method that dereferences context, such as sendPhraseStat, requestUserCheck or the
 * broadcast helpers, because context starts out null.
 */
public class PhraseSyncManager {

    /**
     * A concrete class with empty bodies, so callers override only the callbacks they care about
     * and the rest do nothing. onPhrasesChanged gets the count accumulated over all chained
     * rounds, onError gets a label plus a stack trace, and onUserChecked gets true when the server
     * did not answer "no".
     */
    public static class SyncListener {
        public void onPhrasesChanged(int frasesCambiadas) {}
        public void onError(String stackTraceString) {}
        public void onUserChecked(boolean boolean_error_usuario) {}
        public void onComplete() {}
    };
    private SyncListener listener;
    private Connexion connexion;
    private Context context = null;
    /**
     * Read only in sendRequest, and there only when context is set, so it has no effect before
     * setContext.
     */
    boolean showProgress = false;

    /**
     * Survives between chained modification rounds and is reset when a round finishes the sync or
     * fails.
     */
    private int pendingPhraseCount = 0;

    public PhraseSyncManager(){

        connexion = new Connexion(true, "FrasesDorrovio16");

        // Each branch matches one task name that is passed to sendRequest. Responses to
        // recogerFavorito and recogerValoracion match no branch, so nothing happens for them after
        // the request is sent.
        connexion.setConnexionListener(new ConnexionListener() {
            @Override
            public void descargaTerminada(String currentTask, String data) {

                if(currentTask.equals("comprobarModificaciones")){

                    Categoria catAux;
                    Frase fraseAux;
                    int tamano;
                    Category subcat;

                    try {
                        // A new database helper is built for each response from the shared
                        // context, so a context must have been set before the response arrives.
                        PhraseDatabase phraseDatabase = new PhraseDatabase(context);

                        JSONObject response = new JSONObject(data);

                        // getString throws JSONException when a key is absent. The outer catch
                        // then turns that into onError and resets the running count, so every key
                        // read without a has() check is required in the response. When "limite" is
                        // "si", another round follows whatever the completeness flags say.
                        boolean limite_maximo_categorias = response.getString("limite").equals("si");

                        // Both flags start true and turn false, for the rest of the response, at
                        // the first category or subcategory that arrives unfinished.
                        boolean categorias_completas_solicitadas = true;
                        boolean subcategorias_completas_solicitadas = true;

                        // The "cat" array is read only when one of these two flags is "si".
                        // Otherwise this round writes nothing and adds nothing to
                        // pendingPhraseCount, but the chaining decision further down still runs.
                        if(response.getString("existe_categorias_nuevas").equals("si") || response.getString("existe_categorias_modificadas").equals("si")) {

                            JSONArray categorias = response.getJSONArray("cat");

                            // A per-round counter. Both the subcategory-phrase loop and the
                            // category-phrase loop add to it, and it is folded into
                            // pendingPhraseCount once after all categories are handled.
                            int frases_visibles = 0;

                            for (int i = 0; i < categorias.length(); i++){

                                JSONObject temp = categorias.getJSONObject(i);

                                // A deleted entry is identified only by cat_id. None of its other
                                // fields are read, and its subcategories and phrases in the JSON
                                // are not visited.
                                if(temp.has("borrada") && temp.getString("borrada").equals("si")){

                                    phraseDatabase.deleteCategory(temp.getInt("cat_id"));

                                }
                                else{

                                    catAux = new Categoria();

                                    catAux.id = temp.getInt("cat_id");
                                    // URLDecoder turns '+' into a space and %XX escapes into UTF-8
                                    // characters. A malformed escape throws
                                    // IllegalArgumentException, which the generic catch turns into
                                    // onError for the whole response.
                                    catAux.texto = URLDecoder.decode(temp.getString("cat_texto"), "UTF-8");
                                    catAux.descripcion = URLDecoder.decode(temp.getString("cat_descripcion"), "UTF-8");

                                    if(temp.getString("existe_imagen").equals("si")){
                                        // An invalid Base64 string throws IllegalArgumentException
                                        // and aborts the rest of the response. Rows already
                                        // written earlier in this round are not rolled back by
                                        // this method.
                                        catAux.image = Base64.decode(temp.getString("cat_img"), Base64.DEFAULT);
                                    }else{
                                        catAux.image = null;
                                    }
                                    catAux.oculta = URLDecoder.decode(temp.getString("cat_oculta"), "UTF-8");
                                    // The platform list is read only when the hidden flag decodes
                                    // to "S". Otherwise tiposMovil is the marker "NO_OCULTA",
                                    // which the counting check treats as countable.
                                    catAux.tiposMovil = URLDecoder.decode(temp.getString("cat_oculta"), "UTF-8").equals("S") ? URLDecoder.decode(temp.getString("cat_tipos_movil"), "UTF-8"): "NO_OCULTA";

                                    // fechaModificacion is assigned only when the flag is "si",
                                    // otherwise it keeps the value new Categoria() gives it.
                                    if(temp.getString("existe_fecha_mod").equals("si")){catAux.fechaModificacion = temp.getLong("cat_fecha_modificacion");}

                                    // cat_terminada is read only when existe_fecha_ult is present
                                    // and "si". Example: existe_fecha_ult "si" and cat_terminada
                                    // "no" store fechaUltimaInsercion 0 and clear
                                    // categorias_completas_solicitadas, so another round is
                                    // requested after this response is processed.
                                    if(temp.has("existe_fecha_ult") && temp.getString("existe_fecha_ult").equals("si")){

                                        if(temp.getString("cat_terminada").equals("si")){

                                            catAux.fechaUltimaInsercion = temp.getLong("cat_fecha_ultinsercion");
                                        }
                                        else {

                                            catAux.fechaUltimaInsercion = 0;
                                            categorias_completas_solicitadas = false;
                                        }

                                    }

                                    // Subcategories, and the phrases inside them, are written
                                    // before the category's own phrases and before the category
                                    // row itself.
                                    if(temp.has("tiene_subcategorias") && temp.getString("tiene_subcategorias").equals("si") && temp.has("sub")) {

                                        JSONArray datosSubcat = temp.getJSONArray("sub");
                                        for (int j = 0; j < datosSubcat.length(); j++) {
                                            JSONObject tempSubcat = datosSubcat.getJSONObject(j);
                                            if(tempSubcat.has("borrada") && tempSubcat.getString("borrada").equals("si")){
                                                phraseDatabase.deleteSubcategory(tempSubcat.getInt("sub_id"));

                                            }else{
                                                subcat = new Category();

                                                subcat.id = tempSubcat.getInt("sub_id");
                                                // The parent id comes from sub_cat_id in the
                                                // subcategory entry, not from the enclosing
                                                // category's cat_id.
                                                subcat.catId = tempSubcat.getInt("sub_cat_id");
                                                subcat.texto = URLDecoder.decode(tempSubcat.getString("sub_texto"), "UTF-8");

                                                // descripcion stays as new Category() leaves it when
                                                // existe_descripcion is not "si".
                                                if (tempSubcat.getString("existe_descripcion").equals("si")){subcat.descripcion = URLDecoder.decode(tempSubcat.getString("sub_descripcion"), "UTF-8");}

                                                if(tempSubcat.getString("existe_imagen").equals("si")){
                                                    subcat.image = Base64.decode(tempSubcat.getString("sub_img"), Base64.DEFAULT);
                                                }else{
                                                    subcat.image = null;
                                                }

                                                subcat.oculta = URLDecoder.decode(tempSubcat.getString("sub_oculta"), "UTF-8");
                                                subcat.tiposMovil = URLDecoder.decode(tempSubcat.getString("sub_oculta"), "UTF-8").equals("S") ? URLDecoder.decode(tempSubcat.getString("sub_tipos_movil"), "UTF-8"): "NO_OCULTA";

                                                if(tempSubcat.getString("existe_fecha_mod").equals("si")){subcat.fechaModificacion = tempSubcat.getLong("sub_fecha_modificacion");}

                                                // Follows the same rule as categories: an unfinished
                                                // subcategory stores 0 and clears
                                                // subcategorias_completas_solicitadas, which forces
                                                // another round.
                                                if(tempSubcat.has("existe_fecha_ult") && tempSubcat.getString("existe_fecha_ult").equals("si")){
                                                    if(tempSubcat.getString("sub_terminada").equals("si")){

                                                        subcat.fechaUltimaInsercion = tempSubcat.getLong("sub_fecha_ultinsercion");
                                                    }
                                                    else {

                                                        subcat.fechaUltimaInsercion = 0;
                                                        subcategorias_completas_solicitadas = false;
                                                    }

                                                }


                                                // Every subcategory written from a sync gets nuevo
                                                // 1, whether inserted or updated.
                                                subcat.nuevo = 1;

                                                // SI TIENE FRASES LA PROCESAMOS
                                                if(tempSubcat.has("tiene_frases") && tempSubcat.getString("tiene_frases").equals("si") && tempSubcat.has("fra")) {
                                                    JSONArray jsonArray = tempSubcat.getJSONArray("fra");

                                                     // tamano is shared by every subcategory in the
                                                     // response and is reassigned here before each loop.
                                                     tamano = jsonArray.length();

                                                    for (int l = 0; l < tamano; l++) {                                                      // recorremos array de frases

                                                        JSONObject jsonObject = jsonArray.getJSONObject(l);                             // extraemos el objeto en la posición i-ésima
                                                        if(jsonObject.has("borrada") && jsonObject.getString("borrada").equals("si")){

                                                            phraseDatabase.deletePhrase(jsonObject.getInt("fra_id"));
                                                        }
                                                        else {

                                                            fraseAux = new Frase();

                                                            fraseAux.id = jsonObject.getInt("fra_id");
                                                            fraseAux.appId = jsonObject.getInt("fra_app_id");
                                                            // Both parent ids are taken from the phrase JSON as
                                                            // they stand; they are not checked against the
                                                            // enclosing subcategory.
                                                            fraseAux.categoryId = jsonObject.getInt("fra_cat_id");
                                                            fraseAux.subcategoryId = jsonObject.getInt("fra_sub_id");

                                                            fraseAux.text = URLDecoder.decode(jsonObject.getString("fra_texto"), "UTF-8");
                                                            if (jsonObject.getString("existe_respuesta").equals("si")) {
                                                                fraseAux.answer = URLDecoder.decode(jsonObject.getString("fra_respuesta"), "UTF-8");
                                                            }
                                                            if (jsonObject.getString("existe_imagen").equals("si")) {
                                                                fraseAux.image = Base64.decode(jsonObject.getString("fra_img"), Base64.DEFAULT);
                                                            }else{
                                                                fraseAux.image = null;
                                                            }
                                                            if (jsonObject.getString("existe_url").equals("si")) {
                                                                fraseAux.mediaUrl = URLDecoder.decode(jsonObject.getString("fra_url"), "UTF-8");
                                                            }
                                                            fraseAux.fechaCreacion = jsonObject.getLong("fra_fecha_creacion");
                                                            if (jsonObject.getString("existe_fecha_mod").equals("si")) {
                                                                fraseAux.fechaModificacion = jsonObject.getLong("fra_fecha_modificacion");
                                                            }
                                                            fraseAux.oculta = URLDecoder.decode(jsonObject.getString("fra_oculta"), "UTF-8");
                                                            fraseAux.tiposMovil = URLDecoder.decode(jsonObject.getString("fra_oculta"), "UTF-8").equals("S") ? URLDecoder.decode(jsonObject.getString("fra_tipos_movil"), "UTF-8") : "NO_OCULTA";
                                                            // When the matching existe_ flag is not "si",
                                                            // imageExtension and archivoTipo both fall back to
                                                            // the literal "SIN_DEFINIR".
                                                            fraseAux.imageExtension = jsonObject.getString("existe_img_tipo").equals("si") ? URLDecoder.decode(jsonObject.getString("fra_img_tipo"), "UTF-8") : "SIN_DEFINIR";
                                                            fraseAux.archivoTipo = jsonObject.getString("existe_archivo_tipo").equals("si") ? URLDecoder.decode(jsonObject.getString("fra_archivo_tipo"), "UTF-8") : "SIN_DEFINIR";
                                                            // Phrases from a sync are stored with nuevo 1, as
                                                            // are the category phrases below.
                                                            fraseAux.nuevo = 1;

                                                            // SI SE HA MODIFICADO ES Q YA LA TENGO ALMACENADA
                                                            if (jsonObject.getString("modificada").equals("si")) {
                                                                // "modificada" is read for every phrase that is not
                                                                // deleted. "si" updates, and any other value
                                                                // inserts.
                                                                phraseDatabase.updatePhrase(fraseAux);
                                                            } else {
                                                                phraseDatabase.insertPhrase(fraseAux);
                                                            }

                                                            if (!subcat.tiposMovil.equals("Android") && !subcat.tiposMovil.equals("Todos") && !fraseAux.tiposMovil.equals("Android") && !fraseAux.tiposMovil.equals("Todos")){
                                                                // NO ES OCULTA PARA ESTA PLATAFORMA, LA CONTAMOS
                                                                frases_visibles++;
                                                            }
                                                        }
                                                    }
                                                }

                                                // SI SE HA MODIFICADO ES Q YA LA TENGO ALMACENADA
                                                if(tempSubcat.getString("modificada").equals("si")){
                                                    // The subcategory row is written after its phrases,
                                                    // so its phrases reach the database before it does.
                                                    phraseDatabase.updateSubcategory(subcat);
                                                }else{
                                                    phraseDatabase.insertSubcategory(subcat);
                                                }
                                            }
                                        }
                                    }

                                    // SI TIENE FRASES LA PROCESAMOS
                                    if(temp.has("tiene_frases") && temp.getString("tiene_frases").equals("si") && temp.has("fra")) {

                                        JSONArray jsonArrayCat = temp.getJSONArray("fra");

                                        int tamano2 = jsonArrayCat.length();

                                        for (int l = 0; l < tamano2; l++) {                                                      // recorremos array de frases

                                            JSONObject jsonObject = jsonArrayCat.getJSONObject(l);                             // extraemos el objeto en la posición i-ésima
                                            if(jsonObject.has("borrada") && jsonObject.getString("borrada").equals("si")){

                                                phraseDatabase.deletePhrase(jsonObject.getInt("fra_id"));
                                            }
                                            else {

                                                fraseAux = new Frase();

                                                fraseAux.id = jsonObject.getInt("fra_id");
                                                fraseAux.appId = jsonObject.getInt("fra_app_id");
                                                // Category-level phrases always get subcategoryId 0,
                                                // and fra_sub_id is not read for them.
                                                fraseAux.subcategoryId = 0;
                                                fraseAux.categoryId = jsonObject.getInt("fra_cat_id");
                                                fraseAux.text = URLDecoder.decode(jsonObject.getString("fra_texto"), "UTF-8");
                                                if (jsonObject.getString("existe_respuesta").equals("si")) {
                                                    fraseAux.answer = URLDecoder.decode(jsonObject.getString("fra_respuesta"), "UTF-8");
                                                }
                                                if (jsonObject.getString("existe_imagen").equals("si")) {
                                                    fraseAux.image = Base64.decode(jsonObject.getString("fra_img"), Base64.DEFAULT);
                                                }else{
                                                    fraseAux.image = null;
                                                }
                                                if (jsonObject.getString("existe_url").equals("si")) {
                                                    fraseAux.mediaUrl = URLDecoder.decode(jsonObject.getString("fra_url"), "UTF-8");
                                                }

                                                fraseAux.fechaCreacion = jsonObject.getLong("fra_fecha_creacion");
                                                if (jsonObject.getString("existe_fecha_mod").equals("si")) {
                                                    fraseAux.fechaModificacion = jsonObject.getLong("fra_fecha_modificacion");
                                                }
                                                fraseAux.oculta = URLDecoder.decode(jsonObject.getString("fra_oculta"), "UTF-8");
                                                fraseAux.tiposMovil = URLDecoder.decode(jsonObject.getString("fra_oculta"), "UTF-8").equals("S") ? URLDecoder.decode(jsonObject.getString("fra_tipos_movil"), "UTF-8") : "NO_OCULTA";
                                                fraseAux.imageExtension = jsonObject.getString("existe_img_tipo").equals("si") ? URLDecoder.decode(jsonObject.getString("fra_img_tipo"), "UTF-8") : "SIN_DEFINIR";
                                                fraseAux.archivoTipo = jsonObject.getString("existe_archivo_tipo").equals("si") ? URLDecoder.decode(jsonObject.getString("fra_archivo_tipo"), "UTF-8") : "SIN_DEFINIR";
                                                fraseAux.nuevo = 1;

                                                // SI SE HA MODIFICADO ES Q YA LA TENGO ALMACENADA
                                                if (jsonObject.getString("modificada").equals("si")) {
                                                    phraseDatabase.updatePhrase(fraseAux);
                                                } else {
                                                    phraseDatabase.insertPhrase(fraseAux);
                                                }

                                                // For phrases that hang directly off a category, the
                                                // category's tiposMovil plays the role the
                                                // subcategory's plays above.
                                                if (!catAux.tiposMovil.equals("Android") && !catAux.tiposMovil.equals("Todos") && !fraseAux.tiposMovil.equals("Android") && !fraseAux.tiposMovil.equals("Todos")){
                                                    // NO ES OCULTA PARA ESTA PLATAFORMA, LA CONTAMOS
                                                    frases_visibles++;
                                                }
                                            }
                                        }
                                    }

                                    // SI SE HA MODIFICADO ES Q YA LA TENGO ALMACENADA
                                    if(temp.getString("modificada").equals("si")){
                                        // The category row is written last, after all of its
                                        // subcategories and phrases.
                                        phraseDatabase.updateCategory(catAux);
                                    }else{
                                        phraseDatabase.insertCategory(catAux);
                                    }

                                }
                            }
                            // Visible-phrase counts add up across chained rounds and are cleared
                            // when a round completes the sync or fails. Example: 3 in the first round
                            // and 2 in the second reach onPhrasesChanged as 5.
                            pendingPhraseCount += frases_visibles;
                        }

                        // Any one of the three conditions chains another round. Example: limite
                        // "no" and every category finished, but one subcategory unfinished, still
                        // calls requestModificationCheck. Only when all three are clear is the
                        // total handed to the listener.
                        if(limite_maximo_categorias || !categorias_completas_solicitadas || !subcategorias_completas_solicitadas){

                            // The reload and the running-total broadcasts go out before the next
                            // request is sent. A receiver sees the cumulative count so far, not
                            // just this round's share.
                            sendReloadBroadcast();
                            sendPhraseCountBroadcast(pendingPhraseCount);
                            Log.d("ENTRA A COMPROBAR ","RECOGIDA DE DATOS");
                            // The next request rebuilds its parameters from getSyncState, so what
                            // this round stored decides what the server sends next. No listener
                            // callback fires on this branch.
                            requestModificationCheck();
                        } else {

                            if(listener != null) {

                                listener.onPhrasesChanged(pendingPhraseCount);
                            }
                            // Reset whether or not a listener is set, so the next independent sync
                            // starts counting from zero.
                            pendingPhraseCount = 0;

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Clearing the count here keeps a failed round's partial total from being
                        // added to a later sync.
                        pendingPhraseCount = 0;
                        if(listener != null) listener.onError("Error comprobarModificacionFrases " + Log.getStackTraceString(e));
                    }

                }

                // Stores full-size images for the phrase ids in "fra_imagen". This answers
                // requestPhraseImage, which asks for one id, although every entry in the array is
                // handled.
                if(currentTask.equals("comprobarImagenFrase")){

                    try {
                        PhraseDatabase phraseDatabase = new PhraseDatabase(context);

                        JSONObject datos = new JSONObject(data);

                        JSONArray jsonArray = datos.getJSONArray("fra_imagen");      // contenido variable fra_imagen


                        for (int i = 0; i < jsonArray.length(); i++) {                                     // recorremos array d imagenes de frases

                            JSONObject jsonObject = jsonArray.getJSONObject(i);                            // extraemos el objeto en la posición i-ésima

                            // Entries whose existe_imagen is not "si" are skipped without touching
                            // the stored image.
                            if(jsonObject.getString("existe_imagen").equals("si")) {
                                phraseDatabase.setPhraseFullImage(jsonObject.getInt("fra_id"), Base64.decode(jsonObject.getString("fra_img"), Base64.DEFAULT));
                            }
                        }

                        // Fires after the loop even when the array is empty or no entry carried an
                        // image.
                        if(listener != null) listener.onComplete();

                    } catch (Exception e) {
                        e.printStackTrace();
                        if(listener != null) listener.onError("Error comprobarModificacionTags " + Log.getStackTraceString(e));
                    }
                }

                if(currentTask.equals("comprobarUsuarioMovil")){

                    try {

                        JSONObject datos = new JSONObject(data);

                        // Any value other than exactly "no" counts as an error, for example "No"
                        // or "si". A missing key throws and goes to onError instead.
                        boolean boolean_error_usuario = !datos.getString("existe_error").equals("no");

                        if(listener != null) {
                            listener.onUserChecked(boolean_error_usuario);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        if(listener != null) {
                            listener.onError("Error comprobarUsuarioMovil " + Log.getStackTraceString(e));
                        }
                    }
                }
            }

            @Override
            public void onError(String message) {
                // Transport errors reach the listener with a fixed text, and the message from
                // Connexion is dropped. pendingPhraseCount is left as it is on this path, so a
                // later complete round adds to it.
                if(listener != null) listener.onError("HA OCURRIDO UN ERROR");
            }
        });
    }

    /**
     * Delivered only in-process through LocalBroadcastManager to receivers registered for the
     * "recargarTabla" action. context must be set, because getInstance is called with it.
     */
    private void sendReloadBroadcast() {

        Intent intent = new Intent("recargarTabla");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    /**
     * The count travels as the int extra "numeroFrases" on the "visualizarNumeroFrases" action.
     */
    private void sendPhraseCountBroadcast(int frasesCambiadas) {

        Intent intent = new Intent("visualizarNumeroFrases");
        intent.putExtra("numeroFrases", frasesCambiadas);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    /**
     * Starts and continues a sync. The listener calls it again for each chained round, so every
     * round sends the freshly stored sync state.
     */
    public void requestModificationCheck() {
        // Update phrase process

        HashMap<String, String> datos = new HashMap<>();

        // Without a context only the fixed keys below are sent. With one, the map returned by
        // getSyncState is reused and then extended.
        if(context != null) {
            PhraseDatabase phraseDatabase = new PhraseDatabase(context);
            datos = phraseDatabase.getSyncState();
            // The helper is closed as soon as the state is read, because the request runs
            // asynchronously and needs no open database.
            phraseDatabase.close();
        }


        // These puts come after the sync state is loaded, so if getSyncState returns any of these
        // keys, the fixed values replace them.
        datos.put("tarea", "comprobarModificaciones");
        datos.put("sistema", "android");
        datos.put("idioma", "es");
        datos.put("locale", "ES");
        datos.put("app_id", "1");

        sendRequest("comprobarModificaciones", datos, null);
    }
    /**
     * Wraps a single id in a JSON object and sends it as a string under "frase". The reply is
     * handled by the comprobarImagenFrase branch of the listener.
     */
    public void requestPhraseImage(int fra_id) {

        HashMap<String, String> datos = new HashMap<>();

        JSONObject jsonFrases = new JSONObject();
        try {
            jsonFrases.put("fra_id", fra_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        datos.put("tarea", "comprobarImagenFrase");
        datos.put("frase", jsonFrases.toString());

        sendRequest("comprobarImagenFrase", datos, null);
    }

    public void setContext(Context context) {

        this.context = context;
    }


    /**
     * Sends a favourite or a rating for one phrase together with device details. type must be
     * exactly "favorito" or "valoracion"; any other value builds the JSON but sends nothing.
     */
    public void sendPhraseStat(Frase frase, String type){

        String language = Locale.getDefault().getLanguage();
        String zone = Locale.getDefault().toString();
        String modelo_terminal = Build.MODEL;
        String version_terminal = Build.VERSION.RELEASE;
        // Concatenating with "" turns a null ANDROID_ID into the text "null", so hashCode below
        // never dereferences null.
        String android_id = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) ;
        // Both halves of the UUID come from the same int hash, widened to long. The same
        // ANDROID_ID therefore always yields the same identifier, and requestUserCheck derives it
        // the same way, so stats and user checks share a device id.
        String deviceUuid = new UUID(android_id.hashCode(), android_id.hashCode()).toString();
        // This fallback is sent when the package lookup throws, because the catch below swallows
        // the exception and leaves this value in place.
        String version_app ="2.0";

        try {
            PackageManager pckManager = context.getPackageManager();
            assert pckManager != null;
            PackageInfo pckInfo = pckManager.getPackageInfo(context.getPackageName(), 0);
            version_app = pckInfo.versionName;
        } catch (Exception e) {
        }

        JSONObject frases = new JSONObject();
        try {
            frases.put("stat_app_id", frase.appId);
            frases.put("stat_cat_id", frase.categoryId);
            frases.put("stat_sub_id", frase.subcategoryId);
            frases.put("stat_fra_id", frase.id);
            // valoracion is sent for favourites as well as ratings, because both types share this
            // one JSON object.
            frases.put("stat_valoracion", frase.valoracion);
            frases.put("stat_device_id", deviceUuid);
            frases.put("stat_tipo_terminal", modelo_terminal);
            frases.put("stat_terminal_idioma", language);
            frases.put("stat_terminal_zona", zone);
            frases.put("stat_terminal_version", version_terminal);
            frases.put("stat_terminal_app_version", version_app);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HashMap<String, String> datos = new HashMap<>();

        // The two tests are separate ifs, but a string cannot equal both values, so at most one
        // request is sent.
        if(type.equals("favorito")){

            datos.put("tarea", "recogerFavorito");
            datos.put("favorito", frases.toString());
            sendRequest("recogerFavorito", datos, null);
        }
        if(type.equals("valoracion")){
            datos.put("tarea", "recogerValoracion");
            datos.put("valoracion", frases.toString());
            sendRequest("recogerValoracion", datos, null);
        }
    }

    public void setListener(SyncListener syncListener) {

        listener = syncListener;
    }

    /**
     * Reports the push token and the device to the server. The reply arrives in the
     * comprobarUsuarioMovil branch as onUserChecked, or as onError when it cannot be parsed.
     */
    public void requestUserCheck(String mToken, String mTokenNuevo) {

        String modelo_terminal = Build.MODEL;
        String version_terminal = Build.VERSION.RELEASE;
        String android_id = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String deviceUuid = new UUID(android_id.hashCode(), android_id.hashCode()).toString();

        SharedPreferences prefs = context.getSharedPreferences("Ajustes", Context.MODE_PRIVATE);

        // Checked in order of priority: weekly, then daily, then per-phrase. Example: pushDiario
        // "si" and pushFrase "si" give "Diario". Values missing from the "Ajustes" preferences
        // default to "", so none being "si" gives "Ninguna".
        String mTipoPush = prefs.getString("pushSemanal", "").equals("si")? "Semanal" :
                prefs.getString("pushDiario", "").equals("si") ? "Diario" :
                        prefs.getString("pushFrase", "").equals("si") ? "Frase" : "Ninguna";

        JSONObject usuario_movil = new JSONObject();
        try {

            usuario_movil.put("usm_token_user", mToken);
            // existe_token_nuevo tells the server whether a replacement token follows: "si" when
            // mTokenNuevo is non-null, otherwise "no".
            usuario_movil.put(mTokenNuevo != null? "existe_token_nuevo" : "existe_token_nuevo", mTokenNuevo != null? "si" : "no");
            // With org.json, putting a null value removes the key, so usm_token_user_nuevo is
            // absent when there is no new token.
            usuario_movil.put( mTokenNuevo != null? "usm_token_user_nuevo" : "usm_token_user_nuevo", mTokenNuevo);
            usuario_movil.put("usm_app_id", 1);
            usuario_movil.put("usm_tipo_terminal", "Android");
            usuario_movil.put("usm_device_id", deviceUuid);
            usuario_movil.put("usm_version_terminal", version_terminal);
            usuario_movil.put("usm_modelo_terminal", modelo_terminal);
            usuario_movil.put("usm_tipo_notificacion", mTipoPush);
            usuario_movil.put("usm_app_nombreInt","YOUR_APP_INTERNAL_NAME");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HashMap<String, String> datos = new HashMap<>();

        datos.put("tarea", "comprobarUsuarioMovil");
        datos.put("usuario_movil", usuario_movil.toString());

        sendRequest("comprobarUsuarioMovil", datos, null);

    }

    /**
     * Every request in this class passes through here. The listener's branches compare currentTask
     * against the same task strings given here.
     */
    public void sendRequest(String task, HashMap<String, String> data, String url) {

        // The context and progress-dialog settings are pushed to Connexion only when a context
        // exists, so a request sent before setContext goes out without them.
        if(context != null) {
            connexion.setContext(context);
            if (showProgress) {
                connexion.setProgressDialog(true);
            }
        }
        // The URL is set again on every call, so a non-null url applies only to that request.
        // Every caller in this class passes null and so gets the default from
        // UtilsFunctions.serverUrl.
        if(url != null) {
            connexion.setConnexionUrl(url);
        } else {
            connexion.setConnexionUrl(UtilsFunctions.serverUrl("https://api.example/apis/apimovilV3.php"));
        }

        connexion.sendConnexion(task, data);

    }
}
