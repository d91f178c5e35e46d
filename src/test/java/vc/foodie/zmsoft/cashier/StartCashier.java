package vc.foodie.zmsoft.cashier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import imsoftfoodie.foodie.c.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * 启动：Robolectric 做宿主，像用户点图标一样运行 APP（mvn -q test -Dtest=StartCashier）。
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land")
public class StartCashier extends CashierHost {

    @Test
    public void start() throws Exception {
        CashierHost.device();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        System.out.println("启动页（第一次启动）：" + texts(splash, R.id.tv_percent, R.id.tv_seconds, R.id.tv_restart));
        picture(splash, "splash-first.png");
        Intent next = CashierHost.waitFor(() -> shadowOf(splash).getNextStartedActivity());
        System.out.println("启动页：" + texts(splash, R.id.tv_percent, R.id.tv_seconds, R.id.tv_restart));
        System.out.println("接着启动：" + next.getComponent().getClassName()
                + "，textTipsMarginBottom=" + next.getIntExtra("textTipsMarginBottom", 0));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println("收银台网页：" + CashierHost.web(main).getLastLoadedUrl());
        TextView tips = CashierHost.waitFor(() -> {
            TextView view = main.findViewById(R.id.tv_tips);
            return view.getText().length() > 0 ? view : null;
        });
        System.out.println("收银台提示：" + tips.getText());
        picture(main, "cashier.png");

        SplashActivity again = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        Intent second = CashierHost.waitFor(() -> shadowOf(again).getNextStartedActivity());
        System.out.println("第二次启动：" + texts(again, R.id.tv_restart) + " -> " + second.getComponent().getClassName());
        picture(again, "splash-second.png");
    }

    private static String texts(Activity activity, int... ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) {
            sb.append('[').append(text(activity, id)).append(']');
        }
        return sb.toString();
    }

    private static void picture(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("画面：" + file.getAbsolutePath());
    }
}
