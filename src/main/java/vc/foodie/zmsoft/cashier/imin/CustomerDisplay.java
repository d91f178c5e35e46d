package vc.foodie.zmsoft.cashier.imin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 客显屏图片的下载与读取
 */
public class CustomerDisplay {
    private static final String LOGO_PATH = Environment.getExternalStorageDirectory().getPath() + "/UserLogo/";


    /**
     * 根据图片地址从网络下载图片到SD卡（已存在则直接使用），返回文件
     */
    private static File getLEDPicture(String picurl) {
        // The file name is the last path segment without its query, plus a prefix:
        // ".../img/logo.png?v=2" gives "IminLed_logo.png"; a '/' inside the query does not count.
        String fileName = "";
        int ques = picurl.indexOf('?');
        int slash = picurl.lastIndexOf('/', ques < 0 ? picurl.length() : ques) + 1;
        if (slash > 0) {
            if (ques > slash) {
                fileName = "IminLed_" + picurl.substring(slash, ques);
            } else {
                fileName = "IminLed_" + picurl.substring(slash);
            }
        } else {
            // With no slash no file name can be derived, so nothing is downloaded.
            return null;
        }
        File dir = new File(LOGO_PATH);
        // A file already cached under the same name is reused, so a changed image at the same URL
        // is not fetched again.
        if (dir.exists()) {
            File source = new File(dir, fileName);
            if (source.exists() && source.isFile()) {
                return source;
            }
        } else {
            // mkdir creates only the last directory level and fails if its parent is missing.
            if (!dir.mkdir())
                return null;
        }

        HttpURLConnection conn = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            URL url = new URL(picurl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.connect();
            is = conn.getInputStream();
            File newfile = new File(dir, fileName);
            // The image is re-encoded as JPEG at quality 80, whatever its source format. Content
            // that is not an image, such as an error page, is not cached.
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            if (bitmap == null) {
                return null;
            }
            fos = new FileOutputStream(newfile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
            return newfile;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) fos.close();
                if (is != null) is.close(); // 关闭流
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null) conn.disconnect();
        }
        return null;
    }

    /**
     * Returns null when no file name can be derived, the directory cannot be made, the download
     * throws IOException or what it gets is not an image.
     */
    public static Bitmap getPictureBitmap(String picurl) throws IOException {
        Bitmap selectedBitmap = null;
        File file = getLEDPicture(picurl);
        if (file != null) {
            InputStream input = new FileInputStream(file);
            selectedBitmap = BitmapFactory.decodeStream(input);
            input.close();
        }
        return selectedBitmap;
    }

}
