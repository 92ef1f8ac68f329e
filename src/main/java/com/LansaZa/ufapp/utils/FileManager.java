/*
 * Keeps the app's local files in private internal storage: the last catalog search strings as a
 * JSON array, a downloaded data XML, saved recipes and feedback as XML via a Simple XML
 * Serializer, and recipe images as PNGs under an images directory with one subfolder per recipe
 * id. Callers reach one shared instance through current(). Every instance method except the
 * private recursive delete takes the same lock, so a write and a read of the same file never
 * interleave. Most methods catch and print failures and return an empty list, null or false.
 * saveRecipesXml and saveFeedback are the exceptions: they throw to the caller.
 */
package com.LansaZa.ufapp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;

import com.LansaZa.ufapp.pojo.XmlFeedbackSource;
import com.LansaZa.ufapp.pojo.XmlSavedRecipesSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONTokener;
import org.simpleframework.xml.Serializer;

public final class FileManager {

    /**
     * Public subdirectory names for callers; no code in this class reads them.
     */
    public static final String CALC_ESTIMATE_DIR = "estimate";
    public static final String CALC_RECOMMENDATIONS_DIR = "recommendations";
    public static final String CALC_RESPONSE_DIR = "response";

    private static final String FILE_NAME_LATEST_SEARCH_REQUESTS = "catalog_latest_search_requests.json";
    private static final String IMAGES_DIR = "images";
    private static final String RECIPE_HERO_IMAGE_NAME = "hero.png";
    private static final String DATA_XML = "data.xml";
    private static final String SAVED_RECIPES_XML = "saved_recipes.xml";
    private static final String SAVED_FEEDBACK_XML = "saved_feedback.xml";

    /**
     * Created lazily on the first call to current() and then reused.
     */
    private static FileManager fileMgr;
    /**
     * Guards every file operation below. deleteFolderRecursively does not take it, so it must only
     * run from a method that already holds it.
     */
    private final Object lock = new Object();

    public static FileManager current() {
        if (fileMgr == null) {
            fileMgr = new FileManager();
        }
        return fileMgr;
    }

    public List<String> restoreLatestCatalogSearchRequests(Context context) {

        List<String> requests = new ArrayList<>();

        synchronized (this.lock) {

            try {

                // On the first run the file does not exist yet. The resulting exception is caught
                // and an empty list is returned.
                FileInputStream fis = context.openFileInput(FileManager.FILE_NAME_LATEST_SEARCH_REQUESTS);

                BufferedReader br = new BufferedReader(new InputStreamReader(fis));
                StringBuilder json = new StringBuilder();

                while (true) {
                    String line = br.readLine();
                    if (line != null) {
                        json.append(line);
                        json.append('\n');
                    } else {
                        break;
                    }
                }

                br.close();

                // If the content is not a JSON array, the cast throws and is caught. Any strings
                // already added stay in the list.
                JSONArray jsonArray = (JSONArray) new JSONTokener(json.toString()).nextValue();

                for (int i = 0; i < jsonArray.length(); i++) {
                    requests.add(jsonArray.getString(i));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return requests;

    }

    public boolean saveLatestCatalogSearchRequests(Context context, String request) {

        boolean result = false;

        synchronized (this.lock) {

            try {

                // This nested call takes the same lock again; Java monitors are reentrant, so the
                // thread does not block on itself.
                List<String> savedRequests = this.restoreLatestCatalogSearchRequests(context);

                // The oldest entry is dropped only when exactly five are stored. For example,
                // [a,b,c,d,e] plus f becomes [b,c,d,e,f]. The new request is appended even if it
                // repeats an earlier one.
                if (savedRequests.size() == 5) {
                    savedRequests.remove(0);
                }

                savedRequests.add(request);

                // MODE_PRIVATE truncates the file, so the whole list is rewritten each time.
                FileOutputStream fos = context.openFileOutput(FileManager.FILE_NAME_LATEST_SEARCH_REQUESTS, Context.MODE_PRIVATE);

                JSONArray jsonArray = new JSONArray();

                for (String req : savedRequests) {
                    jsonArray.put(req);
                }

                String json = jsonArray.toString();

                fos.write(json.getBytes());

                fos.flush();
                fos.close();

                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return result;

    }

    /**
     * A null xml writes nothing and leaves the existing data.xml as it was.
     */
    public void saveXml(Context context, @Nullable String xml) {

        synchronized (this.lock) {

            if (xml != null) {

                try {

                    FileOutputStream fos = context.openFileOutput(DATA_XML, Context.MODE_PRIVATE);

                    fos.write(xml.getBytes());

                    fos.flush();
                    fos.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

    }

    @Nullable
    public String readXml(Context context) {

        synchronized (this.lock) {

            String content = null;

            try {

                // Each line is re-terminated with a newline, so the result ends with one even if
                // the file did not. An empty file yields "", and a missing file yields null.
                BufferedReader inputReader = new BufferedReader(new InputStreamReader(context.openFileInput(DATA_XML)));
                StringBuffer strBuf = new StringBuffer();
                while (true) {

                    String xmlStr = inputReader.readLine();
                    if (xmlStr != null) {
                        strBuf.append(xmlStr + "\n");
                    } else {
                        break;
                    }

                }
                inputReader.close();

                content = strBuf.toString();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return content;

        }

    }

    @Nullable
    public String readRecipesXml(Context context) {

        synchronized (this.lock) {

            String content = null;

            try {

                // This works the same as readXml, but on saved_recipes.xml.
                BufferedReader inputReader = new BufferedReader(new InputStreamReader(context.openFileInput(SAVED_RECIPES_XML)));
                StringBuffer strBuf = new StringBuffer();
                while (true) {

                    String xmlStr = inputReader.readLine();
                    if (xmlStr != null) {
                        strBuf.append(xmlStr + "\n");
                    } else {
                        break;
                    }

                }
                inputReader.close();

                content = strBuf.toString();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return content;

        }

    }

    /**
     * Failures are not caught here; they reach the caller.
     */
    public void saveRecipesXml(Context context, XmlSavedRecipesSource xmlSavedRecipesSource, Serializer serializer) throws Exception {

        synchronized (this.lock) {

            FileOutputStream fos = context.openFileOutput(SAVED_RECIPES_XML, Context.MODE_PRIVATE);

            serializer.write(xmlSavedRecipesSource, fos);

            fos.flush();
            fos.close();

        }

    }

    /**
     * Removes the saved-recipes XML and the whole images directory, so the images of every recipe
     * are lost, not only those listed in the XML.
     */
    public void deleteSavedRecipes(Context context) {

        synchronized (this.lock) {

            File dir = context.getFilesDir();
            File file = new File(dir, SAVED_RECIPES_XML);

            file.delete();

            // Android's getDir creates the directory if it is missing, so this check passes in
            // normal use.
            File imagesDir = context.getDir(IMAGES_DIR, Context.MODE_PRIVATE);
            if (imagesDir.exists()) {
                deleteFolderRecursively(imagesDir);
            }

        }

    }

    /**
     * The image goes to app_images/<recipeId>/<innerDir>/<imageName>. For example, id 42, innerDir
     * "steps" and name "1.png" give app_images/42/steps/1.png. Each missing level is created one
     * at a time.
     */
    public void saveRecipeImage(Context context, Bitmap image, long recipeId, String innerDir, String imageName) {

        synchronized (this.lock) {
            File imgDir = context.getDir(IMAGES_DIR, Context.MODE_PRIVATE);
            if (!imgDir.exists()) {
                imgDir.mkdir();
            }
            File recipeDir = new File(imgDir, String.valueOf(recipeId));
            if (!recipeDir.exists()) {
                recipeDir.mkdir();
            }
            File recipeImgDir = new File(recipeDir, innerDir);
            if (!recipeImgDir.exists()) {
                recipeImgDir.mkdir();
            }
            File imgFile = new File(recipeImgDir, imageName);

            try {
                FileOutputStream fos = new FileOutputStream(imgFile);
                // PNG is lossless, so the quality value 100 has no effect on the output.
                image.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Stored as hero.png directly inside the recipe folder, next to any innerDir subfolders.
     */
    public void saveRecipeHeroImage(Context context, Bitmap image, long recipeId) {

        synchronized (this.lock) {

            File imgDir = context.getDir(IMAGES_DIR, Context.MODE_PRIVATE);
            if (!imgDir.exists()) {
                imgDir.mkdir();
            }
            File recipeDir = new File(imgDir, String.valueOf(recipeId));
            if (!recipeDir.exists()) {
                recipeDir.mkdir();
            }
            File imgFile = new File(recipeDir, RECIPE_HERO_IMAGE_NAME);

            try {

                FileOutputStream fos = new FileOutputStream(imgFile);
                image.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Returns null when the recipe folder or hero file is missing, or when decoding fails.
     */
    public Bitmap loadRecipeHeroImage(Context context, long recipeId) {

        synchronized (this.lock) {

            Bitmap bitmap = null;

            try {

                File imgDir = context.getDir(IMAGES_DIR, Context.MODE_PRIVATE);

                if (imgDir.exists()) {

                    File recipeDir = new File(imgDir, String.valueOf(recipeId));

                    if (recipeDir.exists()) {

                        File imgFile = new File(recipeDir, RECIPE_HERO_IMAGE_NAME);
                        FileInputStream imgStream = new FileInputStream(imgFile);
                        bitmap = BitmapFactory.decodeStream(imgStream);
                        imgStream.close();

                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return bitmap;

        }

    }

    /**
     * Reads back the path that saveRecipeImage writes. It returns null when any directory level or
     * the file is missing.
     */
    public Bitmap loadRecipeImage(Context context, long recipeId, String innerDir, String imageName) {

        synchronized (this.lock) {

            Bitmap bitmap = null;

            try {
                File imgDir = context.getDir(IMAGES_DIR, Context.MODE_PRIVATE);
                if (imgDir.exists()) {
                    File recipeDir = new File(imgDir, String.valueOf(recipeId));
                    if (recipeDir.exists()) {
                        File recipeImgDir = new File(recipeDir, innerDir);
                        if (recipeImgDir.exists()) {
                            File imgFile = new File(recipeImgDir, imageName);
                            FileInputStream imgStream = new FileInputStream(imgFile);
                            bitmap = BitmapFactory.decodeStream(imgStream);
                            imgStream.close();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return bitmap;

        }

    }

    /**
     * Removes the hero image and every inner image folder of one recipe. saved_recipes.xml is left
     * unchanged.
     */
    public void deleteRecipeFolder(Context context, long recipeId) {

        synchronized (this.lock) {

            File imgDir = context.getDir(IMAGES_DIR, Context.MODE_PRIVATE);

            if (imgDir.exists()) {

                File recipeDir = new File(imgDir, String.valueOf(recipeId));
                // A missing recipe folder is harmless here: isDirectory is false, and delete
                // simply returns false.
                this.deleteFolderRecursively(recipeDir);

            }

        }

    }

    /**
     * Overwrites saved_feedback.xml. Serializer and IO errors propagate to the caller.
     */
    public void saveFeedback(Context context, XmlFeedbackSource xmlFeedbackSource, Serializer serializer) throws Exception {

        synchronized (this.lock) {

            FileOutputStream fos = context.openFileOutput(SAVED_FEEDBACK_XML, Context.MODE_PRIVATE);

            serializer.write(xmlFeedbackSource, fos);

            fos.flush();
            fos.close();

        }

    }

    /**
     * Returns null when no feedback has been saved yet or the XML cannot be parsed.
     */
    public XmlFeedbackSource readSavedFeedback(Context context, Serializer serializer) {

        synchronized (this.lock) {

            XmlFeedbackSource source = null;

            try {

                BufferedReader inputReader = new BufferedReader(new InputStreamReader(context.openFileInput(SAVED_FEEDBACK_XML)));
                source = serializer.read(XmlFeedbackSource.class, inputReader);
                inputReader.close();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return source;

        }

    }

    /**
     * Deletes depth-first, children before their parent, because File.delete removes only empty
     * directories.
     */
    private void deleteFolderRecursively(File fileOrDirectory) {

        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteFolderRecursively(child);
            }
        }

        fileOrDirectory.delete();

    }

}
