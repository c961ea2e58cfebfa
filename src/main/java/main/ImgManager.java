/*
 * Posts each named image file's raw bytes to the server's upload endpoint, one request per file,
 * with the name given in the query string.
 */
package main;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ImgManager{
    /** Uploads each image file of directory (the working directory when null). */
    public static void ImageTrans(ArrayList<String> imgs, File directory, OkHttpClient client){
        for(String name:imgs){
            RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), new File(directory,name));
            Request request = new Request.Builder()
                    .url(ShareManager.hostURL+"/upload?name="+name)
                    .post(body)
                    .build();
            // Try-with-resources only closes the response and its status is not read; an
            // IOException is printed and the loop goes on to the next file.
            try (Response response = client.newCall(request).execute()) {
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
