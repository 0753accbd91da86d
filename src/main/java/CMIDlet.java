/*
 * Entry point: the first startApp stores this MIDlet in instance, shows a new GameCanvas and
 * starts it; later calls do nothing, and destroyApp sets GameCanvas.screenState to -2.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 程序入口
 */
public class CMIDlet extends MIDlet {
    public static CMIDlet instance;

    protected void startApp() {
        // 只在第一次启动时创建画布
        if (instance == null) {
            instance = this;
            GameCanvas canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        }
    }

    protected void pauseApp() {
    }

    /**
     * 结束主循环
     */
    public void destroyApp(boolean unconditional) {
        GameCanvas.screenState = -2;
    }
}
