/*
 * Pages through a posts table ten rows at a time over JDBC, builds PostInfo objects, and starts
 * background downloads of each post's small images into a caller-given directory. It also uploads
 * posts and remarks as JSON over HTTP to a share endpoint on the same host. queryIndex and
 * end_flag are shared paging state: each nextPostBatch call moves the offset forward by ten and
 * sets end_flag after a short batch, then returns null until rewind resets both. Downloads run on
 * threads nobody joins, so a returned batch may not have its images on disk yet.
 */
package main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ShareManager{
    /**
     * Read once at class load, so setting share.host after this class is initialised does not
     * change host, url or hostURL.
     */
    static final String host = System.getProperty("share.host", "203.0.113.10");
    static final String url = "jdbc:mysql://"+host+":3306/matchpro";
    static final String hostURL = "http://"+host+"/matchpro-0.4.0-TEST";
    /**
     * Row offset fed to the LIMIT clause: 0, then 10, 20 and so on.
     */
    int queryIndex;
    /**
     * Set once a batch comes back with fewer than ten rows.
     */
    public boolean end_flag = false;

    public ShareManager(){
        try {
            // Registers the MySQL driver with DriverManager; a failure is only printed, so the
            // connection attempt in nextPostBatch fails later instead.
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        queryIndex = 0;
    }
    public void rewind(){
        queryIndex = 0;
        end_flag = false;
    }

    /**
     * With 23 rows, calls return 10, 10 and 3 posts at offsets 0, 10 and 20; the third sets
     * end_flag and the fourth returns null. If the query throws, rs stays null, count stays 0, and
     * an empty list is returned with end_flag set.
     */
    public ArrayList<PostInfo> nextPostBatch(final File directory){

        ArrayList<PostInfo> postList = new ArrayList();
        ResultSet rs = null;
        Connection conn = null;
        int count = 0;
        if(!end_flag) {

            try {
                conn = DriverManager.getConnection(url,"root","DB_PASSWORD");
                String sql = "select * from posts limit ?,10";
                PreparedStatement ps = conn.prepareStatement(sql);
                ps.setInt(1,queryIndex);
                rs = ps.executeQuery();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Try-with-resources skips a null resource, so this is fine when getConnection failed,
            // and otherwise closes the connection after reading.
            try (Connection c = conn) {
                while(rs!=null && rs.next()){
                    PostInfo post = new PostInfo(rs);
                    if(post.getImg_num()>0) {
                        // Only the small_ copies are fetched here, asynchronously, so the post is
                        // listed before its files arrive.
                        getImage4Post(directory,post,true);
                    }
                    postList.add(post);
                    count++;
                }
                // The offset advances even if reading stopped partway through the rows.
                queryIndex+=10;
                System.out.println(count);
            } catch (SQLException e) {

                e.printStackTrace();
            }
            // a short batch means there are no more posts to page through
            if(count<10){
                end_flag = true;
            }
            return postList;
        }
        return null;
    }

    /**
     * Images go first through ImgManager.ImageTrans with the same client, then the JSON is posted.
     * True means any response arrived, whatever its HTTP status; false only on IOException.
     */
    public boolean sendPost(PostInfo post){
        OkHttpClient client = new OkHttpClient();
        ArrayList<String> list = post.getImgs();
        if(list.size()>0) {
            ImgManager.ImageTrans(list, null, client);
        }
        boolean flag = false;
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, post.toJsonString());
        System.out.println(post.toJsonString());
        Request request = new Request.Builder()
                .url(hostURL+"/"+"share")
                .post(body)
                .build();
        try (Response response = client.newCall(request).execute()) {
            if(response!=null)
                flag = true;
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("ShareManager: Post:  http call exception ");
        }
        return flag;
    }
    /**
     * Same endpoint and result rule as sendPost, with no image step.
     */
    public boolean sendRemark(RemarkInfo remark){
        OkHttpClient client = new OkHttpClient();
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, remark.toJsonString());
        boolean flag = false;
        Request request = new Request.Builder()
                .url(hostURL+"/"+"share")
                .post(body)
                .build();
        try (Response response = client.newCall(request).execute()) {
            if(response!=null)
                flag = true;
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("ShareManager: Post:  http call exception ");
        }
        return flag;
    }
    public void getImage4Post(final File directory, final PostInfo post, final boolean isSmallPic){
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        // Timestamp.valueOf needs the post time in yyyy-mm-dd hh:mm:ss form and throws
        // IllegalArgumentException otherwise; the yyyyMMdd result names the remote folder.
        String date = format.format(Timestamp.valueOf(post.getTime()));
        String baseURL;
        if(isSmallPic)
             baseURL ="http://"+host+"/small-image-path/";
        else
            baseURL="http://"+host+"/image-path/";
        if(post.getImg_num()>0){
            // each image is downloaded on its own thread; files already on disk are skipped
            for(final String imgName:post.getImgs()){
                new Thread(()-> {
                    File f;
                    if(isSmallPic)
                        f = new File(directory,"small_"+imgName);
                    else
                        f = new File(directory,imgName);
                    // An image name such as "../x.jpg" resolves outside directory and is skipped.
                    if(!isInDirectory(directory,f)){
                        System.out.println("skip "+imgName);
                        return;
                    }
                    if(!f.exists()){
                        try {
                            // The empty file is created before downloading, so another thread for
                            // the same name sees it exists and skips it; on failure the delete
                            // lets a later call retry.
                            f.createNewFile();
                            URL url;
                            if(isSmallPic)
                                url = new URL(baseURL+date+"/"+"small_"+imgName);
                            else
                                url = new URL(baseURL+date+"/"+imgName);
                            try (InputStream in = url.openStream(); OutputStream out = new FileOutputStream(f)) {
                                copyFromStream(in,out);
                            }
                            System.out.println("get "+imgName);
                        } catch (IOException e) {
                            e.printStackTrace();
                            f.delete();
                        }
                    }
                }).start();
            }
        }
    }

    private static boolean isInDirectory(File dir, File f) {
        try {
            String base = dir.getCanonicalPath();
            String path = f.getCanonicalPath();
            // The trailing separator keeps a sibling like "/data/img2" from matching base
            // "/data/img", and the directory itself does not match either.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 and leaves both streams open for the caller
     * to close.
     */
    private void copyFromStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[1024];
        int len;
        try {
            while((len = is.read(buffer))!=-1){
                os.write(buffer,0,len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }


}
