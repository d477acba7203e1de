/*
 * Exercises the reply form's picture picker, the camera and album flows behind it, and the PicShow
 * viewer. Storage is set mounted before each test, and the picture helpers write real JPEG or PNG
 * files with ImageIO into the public DCIM or Pictures folders for the album to list. add taps the
 * picker's last cell and picks a source, shoot plays the camera app by writing to the EXTRA_OUTPUT
 * uri and returning RESULT_OK, and pickFromAlbum clicks the first n album cells and confirms.
 */
package com.fentanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class PicJobsTest extends ForumJobsBase {

    private static final String DCIM = Environment.DIRECTORY_DCIM, PICTURES = Environment.DIRECTORY_PICTURES;

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** A small picture file, as a camera or the user leaves one on the storage. */
    private static void picture(OutputStream out, String type) throws Exception {
        // The try closes the stream it is given, including the content resolver's in shoot, so the
        // file is complete before the result reaches the form.
        try (OutputStream o = out) {
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), type, o);
        }
    }

    private static void picture(String dir, String name) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
        file.getParentFile().mkdirs();
        // Any name not ending in .png is written as JPEG, so c.txt holds JPEG data under a
        // non-picture name.
        picture(new FileOutputStream(file), name.endsWith(".png") ? "png" : "jpg");
    }

    private static GridView picker(Activity form) {
        return (GridView) form.findViewById(R.id.pic_picker_list);
    }

    /** Taps the picker's add cell and picks 相机拍摄 (0) or 手机相册 (1). */
    private static void add(Activity form, int source) {
        GridView grid = picker(form);
        // The add cell is always the last cell, so with no pictures yet the count is 1 and the tap
        // lands on position 0.
        grid.performItemClick(null, grid.getCount() - 1, 0);
        assertEquals(Arrays.asList("相机拍摄", "手机相册"), Arrays.asList(shadowOf(dialog()).getItems()));
        chooseItem(source);
    }

    /** The host's camera app: a JPEG written to EXTRA_OUTPUT, then RESULT_OK. */
    private static void shoot(Activity form) throws Exception {
        Intent camera = shadowOf(form).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The picture goes to the uri the form put in EXTRA_OUTPUT, so the result carries no data
        // intent.
        picture(app().getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), "jpg");
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
    }

    /** Picks the first n pictures in GalleryList and returns them to the form. */
    private static void pickFromAlbum(Activity form, int n) throws Exception {
        add(form, 1);
        Activity gallery = follow(form);
        GridView cells = (GridView) gallery.findViewById(R.id.gallery_list);
        for (int i = 0; i < n; i++) {
            // Cells are clicked in order 0 to n-1, each with a view from the adapter and its
            // position as id.
            cells.performItemClick(cells.getAdapter().getView(i, null, cells), i, i);
        }
        click(gallery, R.id.nav_right_btn);
        returnTo(form, gallery);
    }

    private static Activity replyForm(PostList post) throws Exception {
        login("tester", "123456");
        click(post, R.id.nav_right_btn);
        return follow(post);
    }

    @Test
    public void cameraAndAlbumPicturesAreUploadedAndCarriedByTheReply() throws Exception {
        picture(DCIM, "a.jpg");
        picture(PICTURES, "b.png");
        picture(PICTURES, "c.txt");
        PostList post = openThread(1003);
        Activity form = replyForm(post);
        // The picker's count is its pictures plus the add cell: 1 when empty, 2 after the camera
        // shot, 4 after two album picks.
        assertEquals(1, picker(form).getCount());
        add(form, 0);
        shoot(form);
        assertEquals(2, picker(form).getCount());
        pickFromAlbum(form, 2);
        assertEquals(4, picker(form).getCount());
        assertTrue(((String) picker(form).getItemAtPosition(2)).endsWith("b.png"));

        // Long-pressing cell 1 and confirming removes one picture, leaving two pictures plus the
        // add cell.
        picker(form).getOnItemLongClickListener().onItemLongClick(picker(form), null, 1, 1);
        confirm();
        assertEquals(3, picker(form).getCount());
        type(form, R.id.post_content, "实物图两张");
        click(form, R.id.nav_right_btn);
        returnTo(post, form);
        String html = page(post);
        String reply = html.substring(html.indexOf("实物图两张"));
        // Splitting the reply's part of the page on the image markup gives one piece more than the
        // images, so 3 pieces means both pictures were uploaded under the server's /att/ path.
        assertEquals(3, reply.split("window.jsClick.showImg\\(this.src\\)\" src=\"" + server.url() + "/att/").length);
    }

    @Test
    public void moreThanFivePicturesAreRefused() throws Exception {
        for (int i = 0; i < 6; i++) {
            picture(DCIM, i + ".jpg");
        }
        Activity form = replyForm(openThread(1003));
        // Six picks at once are refused whole, so the picker keeps only its add cell; five are
        // accepted, giving 5 + 1 = 6 cells.
        pickFromAlbum(form, 6);
        assertEquals("单次最多只能上传5张图片", toast());
        assertEquals(1, picker(form).getCount());
        pickFromAlbum(form, 5);
        assertEquals(6, picker(form).getCount());
        add(form, 0);
        // A camera shot on top of five pictures is refused the same way, leaving the count at 6.
        shoot(form);
        assertEquals("单次最多只能上传5张图片", toast());
        assertEquals(6, picker(form).getCount());
    }

    @Test
    public void picShowShowsTheGivenPicturesFromTheGivenPosition() throws Exception {
        String[] pics = { server.url() + "/pics/coin1.png", server.url() + "/pics/coin2.png", server.url() + "/pics/coin3.png" };
        // The viewer is given three pictures and position 2, so it must open on the third page;
        // that page's image is found by its URL tag and must show a bitmap 120 pixels wide.
        Activity show = open(PicShow.class, new Intent(app(), PicShow.class).putExtra("position", 2).putExtra("piclist", pics));
        ViewPager pager = (ViewPager) show.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        ImageView current = (ImageView) pager.findViewWithTag(pics[2]);
        assertEquals(120, ((BitmapDrawable) current.getDrawable()).getBitmap().getWidth());

        pager.setCurrentItem(1, false); // the user swipes back one picture, then drags it with one finger
        idle();
        current = (ImageView) pager.findViewWithTag(pics[1]);
        int left = current.getLeft(), top = current.getTop();
        long t = SystemClock.uptimeMillis();
        // The finger moves from (100, 100) to (130, 140), so the image has to follow by 30 to the
        // right and 40 down.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 130, 140, 0));
        assertEquals(left + 30, current.getLeft());
        assertEquals(top + 40, current.getTop());
    }
}
