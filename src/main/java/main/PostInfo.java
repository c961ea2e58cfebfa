/*
 * Holds one post, either read from a posts row or built for sending, and turns it into JSON
 * through Gson's field reflection, so the private field names become the JSON keys.
 */
package main;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import com.google.gson.Gson;

/** One row of table posts; imgs are image file names, stored joined by ",". */
public class PostInfo{
    private int id;
    private String user;
    private String content;
    private String time;
    private int img_num;
    private ArrayList<String> imgs = new ArrayList<>();

    public PostInfo(ResultSet rs) throws SQLException {
        id = rs.getInt("id");
        user = rs.getString("user");
        content = rs.getString("content");
        time = rs.getString("time");
        img_num = rs.getInt("img_num");
        String names = rs.getString("imgs");
        // Skipping the split for an empty string keeps imgs empty, because "".split(",") would
        // give a list with one empty name.
        if(!names.isEmpty())
            imgs.addAll(Arrays.asList(names.split(",")));
    }
    public PostInfo(String user, String content, ArrayList<String> imgs){
        this.user = user;
        this.content = content;
        this.time = now();
        // img_num is taken from the list size here, and the list itself is kept rather than
        // copied, so later changes to it show through getImgs; id stays 0 for posts built this
        // way.
        this.img_num = imgs.size();
        this.imgs = imgs;
    }

    /** The current time in the form that Timestamp.valueOf reads. */
    static String now(){
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
    public int getId(){
        return id;
    }
    public String getTime(){
        return time;
    }
    public int getImg_num(){
        return img_num;
    }
    public ArrayList<String> getImgs(){
        return imgs;
    }
    public String toJsonString(){
        return new Gson().toJson(this);
    }
}
