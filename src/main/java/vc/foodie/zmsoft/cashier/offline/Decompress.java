/*
 * Unpacks the files.zip asset into a target directory, creating a folder for each directory entry
 * and copying the bytes of each file entry. The constructor creates the target root and passes its
 * parent to FileUtils.chmod with 0755. unzip then does the extraction and returns whether it
 * finished. Failures are only logged, except a full disk, which is also posted to EventBus
 * subscribers as an EventMessage.
 */
package vc.foodie.zmsoft.cashier.offline;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.greenrobot.eventbus.EventBus;

import vc.foodie.zmsoft.cashier.bean.EventMessage;
import vc.foodie.zmsoft.cashier.utils.FileUtils;

/**
 * 解压,做异常判断处理，
 */
public class Decompress {
    private final String TAG = "Decompress";
    private final Context mContext;
    private final String _location;
    private final String _zipFile;
    private File dirToCheck = new File("");     //空：检查输出根目录本身

    public Decompress(Context context, String zipFile, String location) {
        _zipFile = zipFile;
        _location = location;
        mContext = context;
        // This relies on dirToCheck's initializer, which runs before the constructor body.
        _dirChecker(dirToCheck);
    }

    /**
     * 创建文件夹，并把上级文件夹权限改为755
     */
    private void _dirChecker(File dir) {
        // The File is turned into its path string and appended to _location with no separator
        // added.
        File location = new File(this._location + dir);
        if (!location.isDirectory()) {
            location.mkdirs();
        }
        // A chmod failure is only printed, so construction still succeeds.
        try {
            FileUtils.chmod(location.getParentFile(), 0755);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * mkdirs also creates any missing parents. Its result is not checked, so a failure only shows
     * up when a file is later written inside.
     */
    protected void createDirectory(String pDirectoryName) {
        File location = new File(_location + pDirectoryName);
        if (!location.isDirectory()) {
            location.mkdirs();
        }

    }

    /**
     * 从assets中的files.zip解压
     *
     * @return 是否全部解压成功
     */
    public boolean unzip() {
        // This local stream hides the _zipFile field; the archive is always assets/files.zip. It is
        // closed on success and on failure.
        try (ZipInputStream _zipFile = new ZipInputStream(mContext.getAssets().open("files.zip"))) {
            // This makes sure the app's files directory exists before extraction starts.
            File tFile = new File(mContext.getFilesDir().getAbsolutePath() + "/");
            if (!tFile.exists()) {
                tFile.mkdirs();
            }
            ZipEntry _ze = null;
            // getNextEntry returns null after the last entry, which ends the loop.
            while ((_ze = _zipFile.getNextEntry()) != null) {

                if (_ze.isDirectory()) {
                    createDirectory(_ze.getName());
                } else {

                    // The parent folder must already exist, so the archive must list a directory
                    // entry before the files inside it. Otherwise FileNotFoundException stops the
                    // whole extraction and unzip returns false.
                    try (FileOutputStream _fout = new FileOutputStream(_location + "/" + _ze.getName())) { // get the output stream of the file
                        byte[] buffer = new byte[10240];
                        int len;
                        // Data is copied in 10 KB chunks; read returns -1 at the end of the
                        // current entry, not at the end of the archive.
                        while ((len = _zipFile.read(buffer)) != -1) {
                            _fout.write(buffer, 0, len);
                        }
                        _fout.flush();
                    }
                }

            }
            _zipFile.closeEntry();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "异常：" + e);
            // Only a full-disk error is posted to the UI, as type 2; every failure returns false.
            if (e.toString().contains("No space left on device")) {
                Log.e(TAG, "内存不足....");
                EventBus.getDefault().post(new EventMessage(2, "内存不足，请及时清理..."));
            }
            e.printStackTrace();
        }
        return false;
    }
}
