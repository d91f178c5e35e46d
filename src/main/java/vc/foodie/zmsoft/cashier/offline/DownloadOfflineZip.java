/*
 * Downloads one fixed zip archive to a local file, unpacks it into the offline web directory, and
 * exposes a polled progress code and the last error text. fastDownloadOfflineFiles hands the
 * request to the system DownloadManager, and a one-second timer reads its status and unpacks the
 * archive on success. downloadOfflineFiles streams the archive through HTTPCaller behind a
 * progress dialog and unpacks it in the finish callback. Both first clear earlier files with
 * deleteOfflineFiles, and both call reset about two seconds after finishing, which sets progress
 * back to 0. The progress, task id, stop flag and error text are shared between the caller, the
 * timer threads and the download callbacks.
 */
package vc.foodie.zmsoft.cashier.offline;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.ansen.http.net.HTTPCaller;

import io.github.lizhangqu.coreprogress.ProgressUIListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import vc.foodie.zmsoft.cashier.utils.Utils;

/**
 * 下载、解压离线文件
 */
public class DownloadOfflineZip
{
    private final String TAG = "DownloadOfflineZip";

    // 要下载的离线文件
    private final String zipFileDownloadUrl = "https://offline.cashier.example/cashier_offline_web.zip";
    // 下载后保存到本地的Zip文件路径
    private String zipFileSavePath = null;
    // 上下文
    private Context mContext = null;
    // 最后发生的错误
    private String lastErrorMsg = null;
    // 下载进度：-1=下载或解压出错，-2=cursor为NULL，-3=用户取消下载，1：正在下载头部信息，2~9999：已下载的进度（万分比），10000：下载完成
    private int downLoadProgress = 0;
    // 下载任务的ID
    private long downloadTaskID = 0;
    // 用户主动取消了下（用作控制定时器报关闭的点）
    private boolean isStopDownloading = false;

    // 下载完毕广播监听器（不做处理，进度由定时器查询）
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    };

    // 构造函数
    public DownloadOfflineZip(Context context)
    {
        mContext = context;
        // The save path is worked out once from the download URL; both download paths write to it
        // and unzipOfflineFiles reads from it.
        zipFileSavePath = Utils.getSaveFilePath(zipFileDownloadUrl);
    }

    /**
     * 开始下载离线文件
     * 使用系统DownloadManager下载
     */
    public int fastDownloadOfflineFiles()
    {
        // Only this method sets downloadTaskID and only reset clears it, so a second call is
        // refused only while a DownloadManager task from here is still running.
        if(downloadTaskID > 0)
        {
            Log.e(TAG, "当前正有下载任务，不得重复下载...");
            return 0;
        }

        // Returns 0 when the old extracted directory can't be removed; the result of deleting the
        // old zip is only logged, not checked.
        if(!deleteOfflineFiles()) return 0;

        // Progress 1 means started with the size not yet known. The stop flag is cleared because
        // reset leaves it true, and the poller would otherwise cancel the new task on its first
        // tick.
        downLoadProgress = 1;
        isStopDownloading = false;

        Uri resource = Uri.parse(zipFileDownloadUrl);
        DownloadManager.Request request = new DownloadManager.Request(resource);

        // 漫游时不允许下载
        request.setAllowedOverRoaming(false);
        // 仅在下载完成后在通知栏显示通知
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION);
        // 指定下载时，在通知栏显示的主、副标题
        request.setTitle("Cashier APP");
        request.setDescription("正在下载离线资源...");
        // 在系统下载管理界面中显示
        request.setVisibleInDownloadsUi(true);
        // 指定保存到那里去
        request.setDestinationUri(Uri.fromFile(new File(zipFileSavePath)));

        // 获取系统服务
        DownloadManager downloadManager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        // 添加一个下载请求到下载队列,该方法会返回一个唯一的long型下载资源id，可以通过这个id来取消下载或查询这个下载的状况
        downloadTaskID = downloadManager.enqueue(request);

        Log.e(TAG, "下载任务ID..." + downloadTaskID);

        // 下载完毕广播监听器
        mContext.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // The poller's first tick runs at once, so progress may already change before this method
        // returns.
        listeningDownloadProgress();

        // 1 only means the task was queued; the outcome is seen through getDownLoadProgress and
        // getLastErrorMsg.
        return 1;
    }

    /**
     * 开始下载离线文件
     * 使用HTTPCaller下载，并显示进度对话框
     */
    public int downloadOfflineFiles()
    {
        // This path neither checks nor sets downloadTaskID, so it is not blocked by a running
        // DownloadManager task.
        if(!deleteOfflineFiles()) return 0;

        downLoadProgress = 1;

        // The dialog is shown only when onUIProgressStart reports a total size, and it counts in
        // bytes.
        ProgressDialog progressDialog = new ProgressDialog(mContext);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); // 设置样式为水平的进度条
        progressDialog.setCancelable(false); // 设置是否可以点击屏幕或者后退取消这个进度窗口
        progressDialog.setMessage("正在下载数据...");

        HTTPCaller.getInstance().downloadFile(zipFileDownloadUrl, zipFileSavePath, null, new ProgressUIListener()
        {
            @Override
            public void onUIProgressStart(long totalBytes)
            {
                progressDialog.setMax((int)totalBytes);
                progressDialog.show();
            }

            // The MB label uses the dialog's maximum as the total. For example, 2,500,000 of
            // 10,000,000 bytes gives (2,500,000 × 10000) / 10,000,000 = 2500; the multiply is done
            // in long.
            @Override
            public void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed)
            {
                // 最大量
                int downMax = progressDialog.getMax();
                // 实时进度
                progressDialog.setProgress((int)numBytes);
                // 显示当前下载了多少MB / 总量
                progressDialog.setProgressNumberFormat(String.format(Locale.CHINA,
                    "%.2f Mb / %.2f Mb",
                    numBytes / 1024.0 / 1024.0,
                    downMax / 1024.0 / 1024.0)
                );
                // 完成进度（万分比），按下载的总大小算；服务器没给大小时为1
                downLoadProgress = totalBytes > 0 ? (int)((numBytes * 10000) / totalBytes) : 1;
            }

            @Override
            public void onUIProgressFinish()
            {
                progressDialog.setMessage("正在解压文件...");
                // Extraction runs before progress becomes 10000, so callers polling the progress
                // see completion only after unzipping returns; a failed extraction gives -1.
                boolean unzipped = unzipOfflineFiles();
                // 关闭进度条
                progressDialog.setMessage("下载完毕");
                progressDialog.dismiss();
                // 记录下载完成状态
                downLoadProgress = unzipped ? 10000 : -1;

                // reset sets progress back to 0, so pollers have about two seconds to see 10000 or
                // -1. Here downloadTaskID is normally 0, so reset unregisters nothing.
                new Timer().schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        Log.e(TAG, "2秒钟后，重置下载状态");
                        reset();
                    }
                }, 2000);
            }
        });

        // Returns once HTTPCaller has the request; failures show up only through progress and the
        // error text.
        return 1;
    }

    /**
     * 删除离线文件
     * @return boolean 是否成功
     */
    public boolean deleteOfflineFiles()
    {
        Log.e(TAG, "正在清理离线Zip...");
        // The second message reports deleting the downloaded zip.
        Log.e(TAG, "正在清理离线文件...，结果：" + deleteDir(zipFileSavePath));
        // The return value reflects only the extracted directory. A path that does not exist
        // counts as deleted, so a first run passes.
        boolean result = deleteDir(Constants.OFFLINE_WEB_PATH);
        Log.e(TAG, "清理离线文件...完毕，结果：" + result);
        return result;
    }

    /**
     * 解压离线文件
     * @return boolean 是否成功
     */
    public boolean unzipOfflineFiles()
    {
        // Set to empty so a later success leaves no earlier error text; before any call the field
        // is null.
        lastErrorMsg = "";

        File zipFile = new File(zipFileSavePath);
        // The streams are closed on every return, early or by exception.
        try(InputStream inputStream = new FileInputStream(zipFile);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream))
        {

            boolean result = true; //解压是否成功
            // One 4 KB buffer is reused for every entry.
            byte[] fileData = new byte[4096];
            ZipEntry zipEntry;

            File outDir = new File(Constants.OFFLINE_WEB_PATH);
            if(!outDir.exists())
            {
                // mkdir creates only the last level, so the parent of the offline directory must
                // already exist.
                if(!outDir.mkdir())
                {
                    lastErrorMsg = "创建离线存储目录失败";
                    return false;
                }
            }

            // The trailing separator stops a sibling such as ".../web2" from passing the prefix
            // test for ".../web".
            String outDirCanonicalPath = outDir.getCanonicalPath() + File.separator;

            while(null != (zipEntry = zipInputStream.getNextEntry()))
            {
                String fileName = zipEntry.getName();
                Log.e(TAG, "正在解压 " + fileName);

                File file = new File(outDir, fileName);
                // An entry whose resolved path leaves the output directory, such as "../x", stops
                // extraction with false. Entries already written stay on disk.
                if(!file.getCanonicalPath().startsWith(outDirCanonicalPath))
                {
                    lastErrorMsg = "文件 " + fileName + " 不在离线存储目录内";
                    Log.e(TAG, lastErrorMsg);
                    result = false;
                    break;
                }

                if(!zipEntry.isDirectory())
                {
                    // This needs the entry's parent directory to exist, normally from an earlier
                    // directory entry. If it is missing, the open throws and the whole extraction
                    // returns false through the catch.
                    try(FileOutputStream fileOutputStream = new FileOutputStream(file))
                    {
                        int fileDataLength;
                        // read returns -1 at the end of the current entry, not of the archive, so
                        // each file gets only its own bytes.
                        while((fileDataLength = zipInputStream.read(fileData)) != -1)
                        {
                            fileOutputStream.write(fileData, 0, fileDataLength);
                        }
                    }
                }
                else
                {
                    // mkdirs also returns false when the directory already exists, so a repeated
                    // directory entry ends extraction with false.
                    if(!file.mkdirs())
                    {
                        lastErrorMsg = "创建子目录 " + fileName + " 失败";
                        Log.e(TAG, lastErrorMsg);
                        result = false;
                        break;
                    }
                }

                zipInputStream.closeEntry();
            }

            // These are closed before the delete so the zip file has no open handle. A break also
            // arrives here, so the archive is deleted even when the result is false.
            zipInputStream.close();
            bufferedInputStream.close();
            inputStream.close();
            zipFile.delete();

            Log.e(TAG, "解压完毕。");

            return result;
        }
        catch(IOException e)
        {
            // On this path the zip file is not deleted.
            lastErrorMsg = "解压出错：" + e.toString();
            Log.e(TAG, lastErrorMsg);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 获取下载、解压出错信息
     * @return 错误信息
     */
    public String getLastErrorMsg()
    {
        // Null before any operation, and empty after a successful delete, extraction or reset.
        return lastErrorMsg;
    }

    /**
     * 返回下载进度：-1=下载或解压出错，-2=cursor为NULL，-3=用户取消下载，1：正在下载头部信息，2~9999：已下载的进度（万分比），10000：下载完成
     */
    public int getDownLoadProgress()
    {
        // The DownloadManager path updates this about once a second from the timer thread; the
        // HTTP path updates it from the download callbacks.
        return downLoadProgress;
    }

    /**
     * 重置所有内部状态
     */
    public void reset()
    {
        if(downloadTaskID > 0)
        {
            // Matches the registration done in fastDownloadOfflineFiles; after a reset
            // downloadTaskID is 0, so a second reset does not unregister again.
            mContext.unregisterReceiver(downloadReceiver);
        }

        lastErrorMsg = "";
        downLoadProgress = 0;
        downloadTaskID = 0;
        // Setting this tells a running poller to cancel its timer and remove the DownloadManager
        // task on its next tick, so reset also works as cancel.
        isStopDownloading = true;
    }

    /**
     * 监听下载进度
     * 每秒查询一次下载状态
     */
    private void listeningDownloadProgress()
    {
        final Timer timer = new Timer();
        // reset() clears downloadTaskID, so a cancel removes the task by this copy.
        final long taskID = downloadTaskID;
        // A one-element array lets the anonymous task change a count held by a final local. 0
        // means polling. After a final state sets it to 1, the next tick raises it to 2 and the
        // tick after that resets, about two seconds later.
        final int[] doneTimes = {0};

        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                if(doneTimes[0] > 0)
                {
                    Log.e(TAG, "准备关闭定时器：" + doneTimes[0]);

                    // 延迟2秒后，清理资源
                    if(doneTimes[0] >= 2)
                    {
                        // The timer is cancelled before reset so the task's stop-flag branch never
                        // runs for this finished download.
                        timer.cancel();
                        reset();
                    }
                    else
                    {
                        doneTimes[0]++;
                    }

                    return;
                }

                DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);

                // 用户取消了下载
                if(isStopDownloading)
                {
                    // Progress is left as reset set it (0); purge drops the cancelled tasks from
                    // the timer queue.
                    timer.cancel();
                    timer.purge();
                    downloadManager.remove(taskID);
                    Log.e(TAG, "下载被取消了...");
                    return;
                }

                // 查询下载状态
                DownloadManager.Query query = new DownloadManager.Query();
                // This reads the field, not the copy, and the field is still set because reset
                // would have taken the stop branch above first.
                query.setFilterById(downloadTaskID);
                Cursor cursor = downloadManager.query(query);

                if(cursor == null)
                {
                    // -2 follows the same two-tick wind-down as the other final states.
                    downLoadProgress = -2;
                    doneTimes[0] = 1;
                    Log.e(TAG, "cursor 为 NULL！");
                    return;
                }

                if(cursor.moveToFirst())
                {
                    int downloadState = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    long downloadTotalSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    long downloadedSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

                    switch(downloadState)
                    {
                        case DownloadManager.STATUS_PENDING: // 等待下载
                        case DownloadManager.STATUS_PAUSED:  // 下载暂停
                        case DownloadManager.STATUS_RUNNING: // 正在下载
                            // Pending, paused and running share one rule. For example, 3,000,000
                            // of 12,000,000 bytes gives 2500; until both counts are positive,
                            // progress stays 1.
                            if(downloadTotalSize > 0 && downloadedSize > 0)
                            {
                                downLoadProgress = (int)((downloadedSize * 10000) / downloadTotalSize);
                            }
                            else // 还未拿到文件大小
                            {
                                downLoadProgress = 1;
                                Log.e(TAG, "正在下载文件头部信息...");
                            }
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL: // 下载完成，开始解压
                            // java.util.Timer runs its tasks on one thread, so later ticks wait
                            // for extraction and the two-second wind-down starts after it returns.
                            doneTimes[0] = 1;
                            // Extraction runs on the timer thread; progress becomes 10000 once it
                            // succeeds, -1 if it fails. reset() clears it two seconds later.
                            downLoadProgress = unzipOfflineFiles() ? 10000 : -1;
                            break;
                        case DownloadManager.STATUS_FAILED: // 下载过程发生错误，并且不会再重试了
                            // Removing the failed task also removes its DownloadManager record, so
                            // later queries find no row for it.
                            downLoadProgress = -1;
                            doneTimes[0] = 1;
                            downloadManager.remove(downloadTaskID);
                            break;
                    }

                    Log.e(TAG, "下载状态：" + downloadState + "，总大小：" + downloadTotalSize + "，已下载：" + downloadedSize + "，进度：" + downLoadProgress);
                }
                else
                {
                    // No row usually means the task was removed outside this class, for example
                    // from the system downloads screen.
                    downLoadProgress = -3;
                    doneTimes[0] = 1;
                    Log.e(TAG, "没有下载数据...可能是用户取消下载了");
                }
                // Every path that got a cursor reaches this close, because only the null branch
                // returns early.
                cursor.close();
            }
        }, 0, 1000);
    }

    /**
     * 删除目录
     * @param dirPath 要删除的目录
     * @return boolean 是否删除成功
     */
    private boolean deleteDir(String dirPath)
    {
        File fileObj = new File(dirPath);
        // Each call clears the text, including the recursive ones, so it ends up holding the
        // failure that stopped the walk, or empty.
        lastErrorMsg = "";

        if(!fileObj.exists())
        {
            return true;
        }
        else
        {
            if(fileObj.isDirectory())
            {
                // list returns null on an I/O error. The children are then skipped and the delete
                // below fails on a non-empty directory.
                String[] children = fileObj.list();
                if(children != null)
                {
                    for(String child : children)
                    {
                        // Children are deleted depth-first, because File.delete removes a
                        // directory only once it is empty.
                        boolean success = deleteDir(fileObj + "/" + child);
                        if(!success)
                        {
                            lastErrorMsg = "删除文件 " + fileObj + "/" + child + " 失败";
                            Log.e(TAG, lastErrorMsg);
                            return false;
                        }
                    }
                }
            }

            boolean result = fileObj.delete();
            if(!result)
            {
                lastErrorMsg = "删除文件或目录 " + dirPath + " 失败";
                Log.e(TAG, lastErrorMsg);
                return false;
            }
            else
            {
                return true;
            }
        }
    }
}
