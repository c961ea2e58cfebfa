/*
 * Starts the share server in this JVM on a temporary folder, opens a direct database connection,
 * and checks ShareManager by reading back the posts and remarks tables and the files written. Both
 * tables are emptied before each test, and downloads are polled because they may land after the
 * call returns.
 */
package main;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.*;
import java.util.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class ShareManagerTest{
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    static File server;
    static Connection db;
    /**
     * JUnit creates a new instance per test method, so each test gets its own manager and its own
     * paging state.
     */
    ShareManager manager = new ShareManager();

    @BeforeClass public static void start() throws Exception {
        server = tmp.newFolder();
        // ShareServer lies in the default package: only reflection reaches it.
        Class.forName("ShareServer").getMethod("main", String[].class).invoke(null, (Object) new String[]{server.getPath()});
        db = DriverManager.getConnection(ShareManager.url, "root", "DB_PASSWORD");
    }
    @Before public void empty() throws Exception {
        db.createStatement().execute("delete from posts");
        db.createStatement().execute("delete from remarks");
    }

    /** Writes the images in the working directory and shares them. */
    PostInfo share(String... names) throws Exception {
        for(String name:names)
            Files.write(new File(name).toPath(), (name+Math.random()).repeat(200).getBytes());
        PostInfo post = new PostInfo("ann", "hi", new ArrayList<>(Arrays.asList(names)));
        assertTrue(manager.sendPost(post));
        return post;
    }
    static byte[] bytes(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }
    /** Waits a few seconds for a download to equal the original. */
    static void waitFor(File f, String original) throws Exception {
        // Up to 50 checks 100 ms apart, about five seconds in all; a file still missing after that
        // makes bytes throw.
        for(int i = 0; i < 50 && !(f.exists() && Arrays.equals(bytes(f), bytes(new File(original)))); i++)
            Thread.sleep(100);
        assertArrayEquals(bytes(new File(original)), bytes(f));
    }
    ResultSet row(String sql) throws Exception {
        ResultSet rs = db.createStatement().executeQuery(sql);
        rs.next();
        return rs;
    }

    @Test public void sharesPostWithImages() throws Exception {
        PostInfo post = share("a.png", "b.png");
        ResultSet rs = row("select time, imgs from posts");
        assertEquals(post.getTime(), rs.getString(1));
        assertEquals("a.png,b.png", rs.getString(2));
        // Dropping the dashes from the yyyy-MM-dd prefix gives the yyyyMMdd day folder that the
        // server stores uploads under.
        String day = post.getTime().substring(0, 10).replace("-", "");
        for(String name:post.getImgs())
            assertArrayEquals(bytes(new File(name)), bytes(new File(server, "image-path/"+day+"/"+name)));
    }

    @Test public void sendsRemark() throws Exception {
        assertTrue(manager.sendRemark(new RemarkInfo(7, "bob", "nice")));
        ResultSet rs = row("select post_id, content from remarks");
        assertEquals(7, rs.getInt(1));
        assertEquals("nice", rs.getString(2));
    }

    @Test public void pagesThroughPostsAndFetchesSmallImages() throws Exception {
        for(int i = 0; i < 11; i++)
            share();
        PostInfo post = share("c.png");
        File dir = tmp.newFolder();
        // Twelve posts in all: the first batch holds ten, the second the remaining two with
        // c.png's post last, and then null marks the end until rewind starts over.
        assertEquals(10, manager.nextPostBatch(dir).size());
        ArrayList<PostInfo> last = manager.nextPostBatch(dir);
        assertEquals(2, last.size());
        assertEquals(post.getTime(), last.get(1).getTime());
        assertEquals(post.getImgs(), last.get(1).getImgs());
        assertNull(manager.nextPostBatch(dir));
        manager.rewind();
        assertEquals(10, manager.nextPostBatch(dir).size());
        // The small copy is named small_ plus the file name; comparing it with c.png works because
        // the server stores the same bytes for both.
        waitFor(new File(dir, "small_c.png"), "c.png");
    }

    @Test public void exactlyTenPostsGiveOneEmptyBatch() throws Exception {
        for(int i = 0; i < 10; i++)
            share();
        File dir = tmp.newFolder();
        String open = "show status like 'Threads_connected'";
        int before = row(open).getInt(2);
        assertEquals(10, manager.nextPostBatch(dir).size());
        // With exactly ten posts the second batch is empty rather than null, and only the third
        // call returns null.
        assertEquals(0, manager.nextPostBatch(dir).size());
        assertNull(manager.nextPostBatch(dir));
        manager.rewind();
        // Renaming posts makes the query fail; the test expects an empty batch, not an exception,
        // and finally restores the name for later tests.
        db.createStatement().execute("rename table posts to p");
        try {
            assertEquals(0, manager.nextPostBatch(dir).size());
        } finally {
            db.createStatement().execute("rename table p to posts");
        }
        // A Threads_connected count no higher than before shows the batches left no database
        // connections open.
        assertTrue(row(open).getInt(2) <= before);
    }

    @Test public void downloadsFullSizeImages() throws Exception {
        File dir = tmp.newFolder();
        manager.getImage4Post(dir, share("a.png", "b.png"), false);
        waitFor(new File(dir, "a.png"), "a.png");
        waitFor(new File(dir, "b.png"), "b.png");
    }

    @Test public void skipsNamesOutsideTheFolderAndFilesAlreadyThere() throws Exception {
        share("a.png");
        Files.write(new File(server, "image-path/x.png").toPath(), "x".getBytes());
        File dir = tmp.newFolder();
        Files.write(new File(dir, "a.png").toPath(), "old".getBytes());
        // ../x.png points outside dir, a.png already exists locally with other content, and
        // lost.png was never uploaded, so none of the three may be written.
        manager.getImage4Post(dir, new PostInfo("ann", "", new ArrayList<>(List.of("../x.png", "a.png", "lost.png"))), false);
        Thread.sleep(1000);
        assertEquals("old", new String(bytes(new File(dir, "a.png"))));
        assertFalse(new File(dir.getParentFile(), "x.png").exists());
        assertFalse(new File(dir, "lost.png").exists());
    }
}
