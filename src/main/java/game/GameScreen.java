/*
 * Engine root for the game. It names the starting state, builds a GameScene for each known state
 * name, rebuilds the shader set whenever the Quality setting changes, draws a debug counter
 * overlay after painting, and saves captured frames as a PNG file. createState stores the start
 * script name in settings before constructing the scene, which reads it in its constructor.
 */
package game;

import adapter.AdaApplication;
import adapter.AdaContext;
import adapter.AdaEGL20;
import adapter.AdaResource;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import engine.BitmapFont;
import engine.EngineBase;
import engine.EngineException;
import engine.MemoryBudget;
import engine.HostFunctions;
import engine.ScriptThread;
import engine.Settings;
import engine.ShaderManager;
import engine.detail.BufferPool;

import java.io.ByteArrayOutputStream;

import shader.BrightShader;
import shader.DefaultShaderHigh;
import shader.DefaultShaderLow;
import shader.DefaultShaderMedium;
import shader.GrayShader;

public class GameScreen extends EngineBase {
    public AdaApplication application;

    public GameScreen(AdaApplication application, AdaContext adaContext) {
        super(application, adaContext);
        this.application = application;
    }

    @Override
    public void onCapture(int width, int height, byte[] data) {
        // The captured data holds 4 bytes per pixel, row after row.
        int size = width * height * 4;
        MemoryBudget.tryReserve(size);

        // RGB_565 keeps 5, 6 and 5 bits per channel, so colors lose precision.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

        int[] line = new int[width];
        for (int y=0; y<height; y++) {
            // Rows are copied top to bottom in data order, with no vertical flip.
            int offs = width * y * 4;

            for (int x=0; x<width; x++) {
                // The first three bytes are read as red, green and blue; the fourth is skipped and
                // alpha is forced to 255.
                int r = data[offs + 0] & 0xff;
                int g = data[offs + 1] & 0xff;
                int b = data[offs + 2] & 0xff;
                offs += 4;

                line[x] = (255 << 24) | (r << 16) | (g << 8) | (b << 0);
            }

            bitmap.setPixels(line, 0, width, 0, y, width, 1);
        }

        ByteArrayOutputStream bas = new ByteArrayOutputStream(size);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bas);
        bitmap.recycle();

        // The compressed image is stored as screenshot.png.
        AdaResource.setFileContent("screenshot.png", bas.toByteArray(), false);
    }

    @Override
    public boolean isBackgroundAllowed() {
        return false;
    }

    @Override
    public void onBeforePaint(AdaEGL20 gl) {
        int quality = Settings.getInt("Quality");
        // Shaders are rebuilt only when the setting differs from the active id; unchanged frames
        // return here.
        if (ShaderManager.getCurrentId()==quality) return;

        ShaderManager.release(gl);
        ShaderManager.setCurrentId(quality);

        // Only the default shader varies with quality. A value outside 0 to 2 leaves nothing
        // registered after the release.
        switch (quality) {
            case 0 :
                ShaderManager.registerShader("default", new DefaultShaderLow());
                ShaderManager.registerShader("bright", new BrightShader());
                ShaderManager.registerShader("gray", new GrayShader());
                break;
            case 1 :
                ShaderManager.registerShader("default", new DefaultShaderMedium());
                ShaderManager.registerShader("bright", new BrightShader());
                ShaderManager.registerShader("gray", new GrayShader());
                break;
            case 2 :
                ShaderManager.registerShader("default", new DefaultShaderHigh());
                ShaderManager.registerShader("bright", new BrightShader());
                ShaderManager.registerShader("gray", new GrayShader());
                break;
        }
    }

    @Override
    public void onAfterPaint(AdaEGL20 gl) {
        if (!Settings.getBoolean("Debug")) return;

        // Switches to an overlay state first: ortho projection, no depth writes and blending
        // enabled.
        gl.useOrthoProjection();
        gl.loadIdentity();
        gl.setTopRender(true);
        gl.glDepthMask(false);
        gl.glEnable(GLES20.GL_BLEND);
        gl.setAddBlend(false);
        gl.stopMask();

        BitmapFont font = BitmapFont.getInstance();
        if (font==null) return;

        font.setState(18, 1, 0, 0);
        // The first counter lands at 54 + 18 + 18 + 18 = 108. The bare hh += 18 lines leave blank
        // rows between groups.
        int hh = 54;

        hh += 18;
        hh += 18;

        font.drawCodeAligned(gl, ScriptThread.getOpCount(), 2, hh += 18, 0);

        int[] runInfo = context.getRunInfo();
        font.drawCodeAligned(gl, runInfo[0], 2, hh += 18, 0);
        font.drawCodeAligned(gl, runInfo[1], 2, hh += 18, 0);
        font.drawCodeAligned(gl, runInfo[2], 2, hh += 18, 0);

        hh += 18;

        font.drawCodeAligned(gl, stateStack.size()+1, 2, hh += 18, 0);
        font.drawCodeAligned(gl, ScriptThread.threadCount(), 2, hh += 18, 0);

        hh += 18;

        font.drawCodeAligned(gl, BufferPool.getCount(), 2, hh += 18, 0);
        font.drawCodeAligned(gl, MemoryBudget.getRemaining(), 2, hh += 18, 0);
   }

    @Override
    public String getStartStateName() {
        return "Start";
    }

    @Override
    public HostFunctions createState(String stageName) {
        // "Start" fixes the script to start.cs, while "Game" keeps whatever sceneScript is already
        // set. Any other name throws error code 2.
        if (stageName.equals("Start")) {
            Settings.setString("sceneScript", "start.cs");
            return new GameScene(this);
        } else if (stageName.equals("Game")) {
            return new GameScene(this);
        } else {
            throw new EngineException(2, "Invalid stage "+stageName);
        }
    }
}
