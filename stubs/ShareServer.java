// Stand-in for the share and image server, which can't be had here: posts and remarks go to the
// local MariaDB, images to a folder. A small image is the full one.
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

public class ShareServer{
    /** Serves on port 80 from the folder args[0]. */
    public static void main(String[] args) throws IOException {
        File folder = new File(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(80), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            byte[] answer = {};
            int status = 200;
            try {
                if(path.equals("/matchpro-0.4.0-TEST/share")) {
                    share(new Gson().fromJson(new String(body, "UTF-8"), JsonObject.class));
                } else if(path.equals("/matchpro-0.4.0-TEST/upload")) {
                    String name = exchange.getRequestURI().getQuery().substring("name=".length());
                    String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
                    write(new File(folder, "image-path/"+day+"/"+name), body);
                    write(new File(folder, "small-image-path/"+day+"/small_"+name), body);
                } else if(new File(folder, path).isFile()) {
                    answer = Files.readAllBytes(new File(folder, path).toPath());
                } else {
                    status = 404;
                }
            } catch (SQLException e) {
                status = 500;
            }
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    static void write(File f, byte[] bytes) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
    }

    /** A JSON with post_id is a remark, else a post. */
    static void share(JsonObject json) throws SQLException {
        try (Connection conn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/matchpro", "root", "DB_PASSWORD")) {
            PreparedStatement ps;
            if(json.has("post_id")) {
                ps = conn.prepareStatement("insert into remarks(user,content,time,post_id) values(?,?,?,?)");
                ps.setInt(4, json.get("post_id").getAsInt());
            } else {
                ps = conn.prepareStatement("insert into posts(user,content,time,img_num,imgs) values(?,?,?,?,?)");
                ps.setInt(4, json.get("img_num").getAsInt());
                ps.setString(5, String.join(",", new Gson().fromJson(json.get("imgs"), String[].class)));
            }
            ps.setString(1, json.get("user").getAsString());
            ps.setString(2, json.get("content").getAsString());
            ps.setString(3, json.get("time").getAsString());
            ps.executeUpdate();
        }
    }
}
