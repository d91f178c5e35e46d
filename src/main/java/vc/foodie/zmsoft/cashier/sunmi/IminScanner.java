/*
 * Shows a live camera preview and decodes barcodes from each frame using the ImageScanner library.
 * onCreate checks camera permission and camera count, then initVIew registers the surface callback
 * and configures the scanner. When the surface is created, initCamera2 picks a camera id and frame
 * size from the manufacturer and model, builds a matching ImageReader and opens the camera. Once
 * the camera opens, a session sends every preview frame to both the SurfaceView and the reader,
 * and the reader listener copies each frame into mImageData, scans it, beeps on a hit and writes
 * timing and results to tv_result. surfaceDestroyed releases the device, the reader and the camera
 * thread, and the beep player is created in onResume and released in onDestroy.
 */
package vc.foodie.zmsoft.cashier.sunmi;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.sunmi.scan.Image;
import com.sunmi.scan.ImageScanner;
import com.sunmi.scan.Symbol;

import imsoftfoodie.foodie.c.R;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class IminScanner extends Activity {

    private final String TAG = "IminScanner";
    private CameraDevice mCameraDevice;//顾名思义就是相机设备
    private SurfaceView mSurfaceView;//显示实时画面的组件
    private ImageReader mImageReaderPreview;//用来获取摄像头数据的对象
    private Image mImageData;//摄像头数据的载体
    private ImageScanner mScanner;//条码扫描对象
    private SoundUtils mSoundUtils;//扫描成功时的提示音

    private String mManufacturerName;// 手机制造商名称

    private Handler mChildHandler;//摄像头相关线程的处理程序
    private Handler mMainHandler;//主线程的处理程序

    private SurfaceHolder mSurfaceHolder;//用于摄像头画面在界面元素上的呈现
    private CameraCaptureSession mCameraCaptureSession;
    private CaptureRequest.Builder mPreviewRequestBuilder;//摄像头请求构建者

    private CameraManager mCameraManager;//手机摄像头管理类

    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * 创建相机设备的状态回调函数
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            Log.e(TAG, "正在打开摄像头...");
            try {
                Surface surface = mSurfaceHolder.getSurface();//获取用于显示画面的界面元素
                Surface readerSurface = mImageReaderPreview.getSurface();//获取接收图像数据的组件--ImageReader

                mCameraDevice = camera;//摄像头设备
                // The request targets both surfaces, and the same two surfaces are passed as
                // session outputs below, because Camera2 only lets a request target surfaces that
                // belong to its session.
                mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);//预览窗口
                mPreviewRequestBuilder.addTarget(surface);//添加用于显示摄像头画面的界面元素
                mPreviewRequestBuilder.addTarget(readerSurface);//添加用来接收图像数据的对象--ImageReader

                //创建摄像头采集任务并添加需要的组件
                mCameraDevice.createCaptureSession(Arrays.asList(surface, readerSurface), mCaptureCallback, mChildHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // The field is cleared so onConfigured can tell that the device went away before the
            // session was configured.
            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
            Log.e(TAG, "关闭了摄像头...");
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e(TAG, "摄像头开启失败");
            camera.close();
        }
    };

    /**
     * 创建用于接收界面元素状态更改的回调函数
     */
    private final SurfaceHolder.Callback mHolderCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.e(TAG, "创建了----屏幕表面改变事件...");
            initCamera2();//开启相机
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.e(TAG, "执行了----屏幕表面改变事件...Format=" + format + "...Width=" + width + "...Height=" + height);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // A later surfaceCreated reopens the camera through initCamera2, with a new image reader
            // and background thread, so the current ones are released here.
            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
            if (mImageReaderPreview != null) {
                mImageReaderPreview.close();
            }
            if (mChildHandler != null) {
                mChildHandler.getLooper().quitSafely();
            }
            Log.e(TAG, "结束了----屏幕表面改变事件...");
        }
    };

    /**
     * 创建会话期间产生状态改变的回调函数
     */
    private final CameraCaptureSession.StateCallback mCaptureCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
            // The device may already have been closed and cleared by onDisconnected or
            // surfaceDestroyed while the session was being configured, so no repeating request is
            // started then.
            if (null == mCameraDevice) {
                Log.e(TAG, "摄像头的对象为空");
                return;
            }
            try {
                mCameraCaptureSession = cameraCaptureSession;
                //自动曝光以及自动连续聚焦
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                // The repeating request streams every preview frame into the ImageReader, which is
                // what drives onImageAvailable continuously. No per-capture callback is needed.
                mCameraCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, mChildHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
            Log.e(TAG, "摄像头配置失败");
        }
    };

    /**
     * 创建空闲的图像(帧)数据的回调函数
     */
    private final ImageReader.OnImageAvailableListener mImageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // acquireLatestImage drops older queued frames. The reader holds only one image, so it
            // cannot deliver another frame until this one is closed further down.
            android.media.Image mediaImage = reader.acquireLatestImage();//读取最新的媒体图像数据
            ByteBuffer bb = mediaImage.getPlanes()[0].getBuffer();//读取媒体图像的平面可以从中获取像素数据，字节缓冲区
            // Plane 0 of a YUV_420_888 image is the luminance plane, which fits the 8-bit
            // grayscale "Y800" scanner image. At 640x480 with no row padding, this copies 307200
            // bytes.
            byte[] data = new byte[bb.remaining()];//字节数组用于提取保存位图像素数据
            bb.get(data);//复制图像字节数据
            mImageData.setData(data);//设置扫描的图像

            long start = System.currentTimeMillis();//起始时间
            int ret = mScanner.scanImage(mImageData);

            // The elapsed time covers only scanImage, not the frame copy or the UI update.
            long use = System.currentTimeMillis() - start; //时间差
            StringBuilder message = new StringBuilder();//扫描后得到的信息

            message.append("用时：").append(use).append("ms");
            // A nonzero return is treated as a hit. Each symbol then adds one "|数据：…" segment, so
            // two codes give "用时：Nms" followed by two segments.
            if (ret != 0) {
                playBeepSoundAndVibrate();//播放提示音
                for (Symbol sym : mScanner.getResults()) {
                    message.append("|数据：").append(sym.getData()).append(",结果：").append(sym.getResult()).append(",符号：").append(sym.getSymbolName()).append(",长度：").append(sym.getDataLength()).append(",类型：").append(sym.getType());
                }
            } else {
                message.append(",识别结果：无！");
            }
            mediaImage.close();//清空最后一帧数据图像缓存释放资源
            // The listener was registered with a null handler, so it runs on the looper of the
            // thread that called initCamera2, the surface callback thread. Updating the TextView
            // directly relies on that being the UI thread.
            TextView textView = findViewById(R.id.tv_result);
            textView.setText(message.toString());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imin_code_scanner);

        mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        // If permission is missing or no camera exists, initVIew is skipped, so the surface
        // callback is never registered and the camera is never opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "没法获取摄像头的权限");
        } else {
            try {
                String[] CameraIdList = mCameraManager.getCameraIdList();
                Log.e(TAG, "摄像头的数量：" + CameraIdList.length);
                if (CameraIdList.length <= 0) {
                    return;
                }

                // The name must be set before initVIew registers the surface callback, because
                // initCamera2 calls contains on it. Upper-casing lets "iMin" or "imin" match
                // "IMIN".
                mManufacturerName = Build.MANUFACTURER;// 手机制造商名称
                if (mManufacturerName == null) {
                    mManufacturerName = "UNKNOWN";
                } else {
                    mManufacturerName = mManufacturerName.toUpperCase();
                }

                Log.e(TAG, "制造商名称：" + mManufacturerName);
                initVIew();//初始化View
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running on every resume is harmless, because initBeepSound only creates the player when
        // none exists.
        initBeepSound();
    }

    /**
     * 在 Activity 回收的时候销毁资源
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the sound player is released here, because the camera resources are released in
        // surfaceDestroyed.
        if (mSoundUtils != null) {
            mSoundUtils.release();
        }

        Log.e(TAG, "让这个活动页升天");
    }

    /**
     * 初始化用到的一些组件或对象
     */
    private void initVIew() {
        Log.e(TAG, "调用了初始化函数...");
        mSurfaceView = findViewById(R.id.surface_view);//获取显示摄像头画面的界面元素
        mSurfaceHolder = mSurfaceView.getHolder();//获取用于呈现实时画面的画面表面接口
        mSurfaceHolder.setKeepScreenOn(true);//设置画面被更新时屏幕保持开启状态
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);//设置表面--元素类型
        mSurfaceHolder.addCallback(mHolderCallback);//添加界面元素状态回调函数

        //设置扫描器参数：码制、配置项、值
        mScanner = new ImageScanner();
        mScanner.setConfig(0, 512, 0);
        mScanner.setConfig(64, 0, 1);
        mScanner.setConfig(57, 0, 0);
        mScanner.setConfig(70, 0, 0);
        mScanner.setConfig(65, 0, 0);
    }

    /**
     * 初始化摄像头
     */
    private void initCamera2() {
        Log.e(TAG, "初始化摄像头...");
        // Each surfaceCreated starts a new thread, since surfaceDestroyed quits the previous
        // thread's looper. Session callbacks and the repeating request run on this thread, and
        // device-state callbacks run on the main handler.
        HandlerThread handlerThread = new HandlerThread("Camera2");
        handlerThread.start();
        String model = android.os.Build.MODEL;
        Log.e(TAG, "设备型号：" + model);
        mChildHandler = new Handler(handlerThread.getLooper());//子线程的处理对象--用于获取图像(帧)数据
        mMainHandler = new Handler(getMainLooper());//获取主线程looper的处理对象--用于开启摄像头

        // A repeated surfaceCreated frees the earlier scanner image before creating its
        // replacement.
        if (mImageData != null) {
            mImageData.destroy();//清理图像数据
            Log.e(TAG, "清理了图像数据");
        }
        String cameraId = "0";//相机编号
        // Example selections: an IMIN "M2-Pro" uses camera "0" at 960x720, an IMIN "D1" uses
        // camera "0" at 640x480, any other IMIN model uses camera "1" at 640x480, and all other
        // makers use camera "0" at 640x480. In every branch the scanner image and the reader share
        // one size, so the copied plane matches the image the scanner expects.
        if (mManufacturerName.contains("IMIN")) {
            if (model.equals("M2-Pro")) {
                mImageData = new Image(960, 720, "Y800");//创建图像数据
                mImageReaderPreview = ImageReader.newInstance(960, 720, ImageFormat.YUV_420_888, 1);
            } else {
                if (model.equals("D1") || model.equals("D1-Pro") || model.equals("I22M01")) {
                    cameraId = "0";//0是后置 1是前置摄像头
                } else {
                    cameraId = "1";
                }
                mImageData = new Image(640, 480, "Y800");//创建图像数据
                mImageReaderPreview = ImageReader.newInstance(640, 480, ImageFormat.YUV_420_888, 1);
            }
        } else {
            mImageData = new Image(640, 480, "Y800");//创建图像数据
            mImageReaderPreview = ImageReader.newInstance(640, 480, ImageFormat.YUV_420_888, 1);
        }

        //设置图像数据有效的监听
        mImageReaderPreview.setOnImageAvailableListener(mImageListener, null);
        try {
            // Opening is asynchronous, and the result arrives in mStateCallback. Any exception,
            // such as one thrown for a denied permission or an unknown id, is printed, and the
            // camera stays closed.
            mCameraManager.openCamera(cameraId, mStateCallback, mMainHandler);//开启摄像头
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 播放提示音
     */
    private void playBeepSoundAndVibrate() {
        // If a frame is decoded before onResume has created the player, the hit is only logged and
        // no sound plays.
        if (null != mSoundUtils) {
            mSoundUtils.playSound(0, 0);
            Log.e(TAG, "playBeepSoundAndVibrate 射了...");
        } else Log.e(TAG, "playBeepSoundAndVibrate 为 NULL");
    }

    /**
     * 初始化提示音
     */
    private void initBeepSound() {
        if (null == mSoundUtils) {
            mSoundUtils = new SoundUtils(this, 2);//创建播放实例
            mSoundUtils.putSound(0, R.raw.beep_for_code_scanner);
            Log.e(TAG, "initBeepSound 射了...");
        } else Log.e(TAG, "initBeepSound 不为 NULL");
    }
}
