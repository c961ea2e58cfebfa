package main;

import com.google.gson.Gson;

/** A remark on the post whose id is post_id. */
public class RemarkInfo{
    private int post_id;
    private String user;
    private String content;
    private String time = PostInfo.now();

    public RemarkInfo(int post_id, String user, String content){
        this.post_id = post_id;
        this.user = user;
        this.content = content;
    }
    public String toJsonString(){
        return new Gson().toJson(this);
    }
}
