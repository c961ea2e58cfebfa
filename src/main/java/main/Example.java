/*
 * Sends a post built from the arguments, prints every post batch by batch as JSON, remarks on the
 * first post printed, then requests the sent post's images into the folder.
 */
package main;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** Usage: Example folder user text image... (image files in the working directory) */
public class Example{
    public static void main(String[] args){
        File folder = new File(args[0]);
        folder.mkdirs();
        ShareManager manager = new ShareManager();
        // Arguments after the third become image names; with exactly three arguments the list is
        // empty and img_num is 0.
        PostInfo post = new PostInfo(args[1], args[2], new ArrayList<>(Arrays.asList(args).subList(3, args.length)));
        System.out.println("sendPost: "+manager.sendPost(post));
        PostInfo first = null;
        ArrayList<PostInfo> batch;
        while((batch = manager.nextPostBatch(folder)) != null){
            for(PostInfo p:batch){
                if(first == null)
                    first = p;
                System.out.println(p.toJsonString());
            }
        }
        System.out.println("sendRemark: "+manager.sendRemark(new RemarkInfo(first.getId(), args[1], args[2])));
        manager.getImage4Post(folder, post, false);
    }
}
