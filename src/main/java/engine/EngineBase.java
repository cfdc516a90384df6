/*
 * Abstract engine core that fits the device screen to a configured logical size, runs script
 * config files, keeps a stack of scene states, and drives the per-frame update and paint for the
 * host through AdaManager. The constructor computes the scale factors and output size, sets up the
 * caches, then calls reload(), which clears the states, reruns config.cs, drops any network and
 * downloader, and enters the start state. updateFrame runs the script scheduler and paintFrame
 * renders currentState; both are gated by the paused and exited flags, which hideNotify,
 * showNotify and exit set. Subclasses supply the state factory, the background policy and the
 * start state name.
 */
package engine;

import adapter.AdaContext;
import adapter.AdaDownloader;
import adapter.AdaEGL20;
import adapter.AdaManager;
import adapter.AdaResource;
import adapter.AdaSupport;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

public abstract class EngineBase implements AdaManager
{
    protected AdaSupport support;
    protected AdaContext context;
    /**
     * Accelerometer axes stored as ints scaled by ten, written by gravityChanged.
     */
    private int[] gravity=new int[3];
    /**
     * Suspended states; switchState appends to the end and nextState resumes from the end, so the
     * last suspended state comes back first.
     */
    protected common.DoublyLinkedList stateStack;
    private HostFunctions currentState;
    private HostFunctions baseState;

    private network.Connection connection;
    private AdaDownloader downloader;

    private float scaleX;
    private float scaleY;

    private int captureWidth;
    private int captureHeight;

    private long reloadTime;
    private long hiddenTime;
    private boolean paused;
    private boolean exited;
    private boolean inputEnabled=true;
    /**
     * Set by requestCapture; the next paintFrame renders at the capture size, reads the pixels
     * back, then clears the flag.
     */
    private boolean sizeChanged;

    private static int currentLimit=100;
    /**
     * Two previous limits, most recent first; pushLimit shifts them.
     */
    private static int[] recentLimits=new int[]{100,100};
    private static int frameCount=0;

    private network.MessageReader inBuffer;
    private network.MessageWriter outBuffer;

    public abstract HostFunctions createState(String str);
    public abstract boolean isBackgroundAllowed();
    public abstract String getStartStateName();

    public EngineBase(AdaSupport support,AdaContext context)
    {
        this.stateStack=new common.DoublyLinkedList();
        this.support=support;
        this.context=context;
        this.baseState=new HostFunctions(this);
        AdaResource.usePatch(true);
        // Runs before the Settings reads below, so any screen bounds the edition script assigns
        // are in place when they are read.
        this.loadConfig("edition.cs");

        float outputW=Settings.getInt("MaxScreenW");
        float outputH=Settings.getInt("MaxScreenH");
        float minW=Settings.getInt("MinScreenW");
        float minH=Settings.getInt("MinScreenH");

        int[] size=context.getScreenSize();
        float w=size[0];
        float h=size[1];
        // A screen no wider than the minimum aspect ratio is fitted to the minimum width. Example:
        // 1600x1200 against a 800x480 minimum gives 1.33 <= 1.67, so scaleX=2 and nh=600; if
        // MaxScreenH is 640 the output is 800x600 and the transform scale is 1.25.
        if (w/h<=minW/minH)
        {
            scaleX=w/minW;
            scaleY=scaleX;
            float nh=h/scaleX;
            // A screen taller than the maximum is clamped, and scaleY is stretched so the full
            // height still maps onto outputH.
            if (nh>outputH)
            {
                scaleY=h/outputH;
                nh=outputH;
            }
            extend.TransformOutput.setScale(nh/minH);
            outputW=minW;
            outputH=nh;
        }
        else
        {
            // A wider screen is fitted to the minimum height. Example: 1920x1080 gives scaleY=2.25
            // and nw=853; with MaxScreenW 960 the output is 853x480, but if nw exceeds the
            // maximum, outputW keeps that maximum and scaleX stretches to fill.
            scaleY=h/minH;
            scaleX=scaleY;
            float nw=w/scaleY;
            if (nw>outputW)
            {
                scaleX=w/outputW;
            }
            else
            {
                outputW=nw;
                scaleX=scaleY;
            }
            outputH=minH;
        }
        Settings.setInt("ScreenW",(int)outputW);
        Settings.setInt("ScreenH",(int)outputH);
        MemoryBudget.init();
        engine.detail.BufferPool.init();
        SpriteImage.reserveCache();
        Music.initCache();
        extend.ShapeRenderer.initCircleTable();
        // The capture area never exceeds the output size, the device size, or 1024x512.
        int capWidth=(int)Math.min(outputW,w);
        int capHeight=(int)Math.min(outputH,h);
        this.captureWidth=Math.min(1024,capWidth);
        this.captureHeight=Math.min(512,capHeight);
        this.reload();
    }

    private String buildStackTrace(Exception ex)
    {
        // Lists the script call trace, one CRLF-terminated line per entry, followed by the
        // exception's string form.
        StringBuffer trace=new StringBuffer("Call function stack :");
        trace.append("\r\n");
        common.ObjectList calls=ScriptThread.getCallTrace();
        for (int i=0;i<calls.size();i++)
        {
            trace.append(calls.get(i));
            trace.append("\r\n");
        }
        trace.append((Object)ex);
        return trace.toString();
    }

    public static void countFrame() { frameCount++; }
    public static int getFrameCount() { return frameCount; }

    public static void pushLimit(int limit)
    {
        // The limit is clamped to 0..100. A positive limit shifts the history, or resets it to
        // 100s when the current limit is 0; a zero limit zeroes the history. Example: from 100,
        // pushing 50, then 30, then 20 leaves recentLimits as {30,50}, so getPreviousLimit returns
        // 50.
        int clamped=Math.max(0,Math.min(limit,100));
        if (clamped>0)
        {
            if (currentLimit==0) { recentLimits[0]=100; recentLimits[1]=100; }
            else { recentLimits[1]=recentLimits[0]; recentLimits[0]=currentLimit; }
        } else { recentLimits[0]=0; recentLimits[1]=0; }
        currentLimit=clamped;
    }

    public static int getLimit() { return currentLimit; }
    public static int getPreviousLimit() { return recentLimits[1]; }

    private void captureFrame(AdaEGL20 gl)
    {
        // 16384-byte staging buffer, which holds one row of up to 4096 RGBA pixels.
        ByteBuffer buffer=ByteBuffer.allocateDirect(0x4000);
        int dataSize=this.captureWidth*this.captureHeight*4;
        // The budget is asked for the full frame before the pixel array is allocated.
        MemoryBudget.tryReserve(dataSize);
        byte[] pixels=new byte[dataSize];
        int totalHeight=this.captureHeight;
        // read one RGBA row at a time, flipping vertically
        for (int y=0;y<totalHeight;y++)
        {
            // glReadPixels counts rows from the bottom edge, so row y of the array comes from GL
            // row height-1-y and the image ends up top-down.
            gl.glReadPixels(0,this.captureHeight-y-1,this.captureWidth,1,GLES20.GL_RGBA,GLES20.GL_UNSIGNED_BYTE,buffer);
            buffer.get(pixels,y*this.captureWidth*4,this.captureWidth*4);
            buffer.clear();
        }
        this.onCapture(this.captureWidth,this.captureHeight,pixels);
    }

    private void loadConfig(String fileName)
    {
        // A throwaway script thread on the base state loads the file, runs its Main_0 entry, and
        // is destroyed.
        ScriptThread t=ScriptThread.createThread(this.baseState,0,0,0,true);
        t.loadScript(fileName);
        t.callFunction("Main_0",(engine.detail.JsValue[])null);
        t.destroy();
    }

    public String getProperty(String name)
    {
        return (String)this.context.getProperty(name);
    }

    public void requestCapture(int w,int h)
    {
        // Two buffer swaps are skipped so the resized capture frame is not shown on screen.
        this.context.skipSwap(2);
        this.sizeChanged=true;
        this.captureWidth=w;
        this.captureHeight=h;
    }

    public void onCapture(int w,int h,byte[] data)
    {

    }

    public void onBeforePaint(AdaEGL20 gl)
    {

    }

    private void handleReceive(engine.detail.JsValue result,network.MessageReader stream)
    {
        try
        {
            stream.read(result);
        }
        catch (Exception ex)
        {
            // Any read failure becomes an engine error carrying the message code and length.
            throw new EngineException(4,"Rece message error "+stream.getCode()+":"+stream.getLength());
        }
    }

    private void handleSend(engine.detail.JsValue result,network.MessageWriter stream)
    {
        try
        {
            // Arrays are serialized whole and null becomes byte 5 followed by int 0; any other
            // value type writes nothing.
            if (result.getType()==engine.detail.JsValue.JSARRY)
            {
                stream.write(result);
            }
            else if (result.getType()==engine.detail.JsValue.JSNULL)
            {
                stream.writeByte(5);
                stream.writeInt(0);
            }
        }
        catch (Exception ex)
        {
            throw new EngineException(4,"Send message error "+result);
        }
    }

    public void handleMessage(engine.detail.JsValue result)
    {
        // Empty string means no message is pending, null means a length of -1 was reported, and
        // otherwise result holds a two-element array of the length and 2, which the reader then
        // fills.
        if (this.connection==null)
        {
            result.setString("");
            return;
        }
        this.connection.receive(this.inBuffer);
        if (this.inBuffer.getLength()==-1)
        {
            result.setNull();
            return;
        }
        if (this.inBuffer.getLength()==0)
        {
            result.setString("");
            return;
        }
        // Positive codes must increase. Example: if lastReceCode is 7, an incoming 7 is logged and
        // dropped, while 8 is accepted and stored; codes of 0 or below skip the check.
        if (this.inBuffer.getCode()>0)
        {
            if (this.inBuffer.getCode()<=Settings.getInt("lastReceCode"))
            {
                extend.Logger.log(("Duplicate server message "+this.inBuffer.getCode())+":"+Settings.getInt("lastReceCode"));
                result.setString("");
                return;
            }
            Settings.setInt("lastReceCode",this.inBuffer.getCode());
        }
        common.ObjectList msgReceive=new common.ObjectList();
        msgReceive.add(new engine.detail.JsValue(this.inBuffer.getLength()));
        msgReceive.add(new engine.detail.JsValue(2));
        engine.detail.JsValue receMsg=new engine.detail.JsValue(msgReceive);
        result.assign(receMsg);
        this.handleReceive(receMsg,this.inBuffer);
    }

    public void initNetwork(String host,int port,int timeout,int replyTimeout)
    {
        this.connection=new network.Connection(host,port,timeout,replyTimeout);
        // Fixed-capacity buffers, 64 KiB outgoing and 256 KiB incoming.
        this.outBuffer=new network.MessageWriter(65536);
        this.inBuffer=new network.MessageReader(262144);
    }

    public void switchState(String stateName,boolean simultaneous)
    {
        if (this.currentState!=null)
        {
            // A simultaneous switch keeps the old state suspended on the stack for nextState;
            // otherwise the old scene is destroyed.
            if (simultaneous)
            {
                this.stateStack.addLast(this.currentState);
                this.currentState.suspendScene();
            } else {
                this.currentState.destroyScene();
            }
        }
        this.currentState=this.createState(stateName);
    }

    public void clearStates(boolean forceDelete)
    {
        common.ObjectList runningStates=new common.ObjectList();
        // States are drained in stack order, oldest first, and the current state is added last, so
        // destruction runs from the bottom of the stack upward.
        while (this.stateStack.size()>0)
            runningStates.add(this.stateStack.removeFirst());
        if (forceDelete&&this.currentState!=null)
        {
            runningStates.add(this.currentState);
            this.currentState=null;
        }
        for (int i=0;i<runningStates.size();i++)
            ((HostFunctions)runningStates.get(i)).destroyScene();
    }

    public boolean sendMessage(int status,int category,int lastSystemValue,engine.detail.JsValue resultMsg)
    {
        // With no connection the send is reported as successful.
        if (this.connection==null)
        {
            return true;
        }
        this.outBuffer.setStatus(status);
        this.outBuffer.setCategory(category);
        this.outBuffer.setLastSystemValue(lastSystemValue);
        this.handleSend(resultMsg,this.outBuffer);
        return this.connection.send(this.outBuffer);
    }

    public void onAfterPaint(AdaEGL20 gl)
    {

    }

    /**
     * Ignored unless openDownloader has created a downloader.
     */
    public void requestDownload(String args,boolean post)
    {
        if (this.downloader!=null)
        {
            this.downloader.setRequest(args,post);
        }
    }

    public void setInputEnabled(boolean enabled)
    {
        this.inputEnabled=enabled;
        // Resetting the tracker drops any gesture that was in progress when input was toggled.
        GestureTracker.reset();
    }

    public boolean openPlatformUrl(String url)
    {
        return this.context.platformRequest(url);
    }

    public void openDownloader(String host)
    {
        if (this.downloader!=null)
        {
            this.downloader.close();
        }
        // A previous downloader is closed first, so at most one is open.
        this.downloader=new AdaDownloader(host);
    }

    public void closeDownloader()
    {
        if (this.downloader!=null)
        {
            this.downloader.close();
        }
        this.downloader=null;
    }

    @Override
    public void destroy()
    {
        // Closes the network resources only; the scene states are left alone.
        if (this.downloader!=null)
        {
            this.downloader.close();
        }
        if (this.connection!=null)
        {
            this.connection.close();
        }
    }

    @Override
    public synchronized void destroyEGL(AdaEGL20 gl)
    {
        RenderQueue.reset();
        engine.detail.BufferPool.release();
        RenderContext.releaseAll(gl);
        SpriteImage.deleteBuffers(gl);
        Effect.deleteMeshBuffers(gl);
        BitmapFont.clearTextures(gl);
        ShaderManager.release(gl);
    }

    public void reload()
    {
        this.reloadTime=System.currentTimeMillis();
        // Forced clearing also destroys the current state, which is null afterwards, so the switch
        // below has nothing to suspend or destroy.
        this.clearStates(true);
        // drop globals whose name starts above 'Z' (e.g. lowercase)
        common.ObjectHashMap.HashIterator keys=ScriptThread.globals.keyIterator();
        common.ObjectList del=new common.ObjectList();
        while (keys.hasNext())
        {
            String key=(String)keys.next();
            // Characters above 'Z' include '_' and all lowercase letters, so only globals that
            // start with an uppercase letter or a digit survive and config.cs can define the rest
            // again.
            if (key.charAt(0)>'Z')
            {
                del.add(key);
            }
        }
        for (int i=0;i<del.size();i++)
        {
            ScriptThread.removeGlobal((String)del.get(i));
        }
        this.loadConfig("config.cs");

        if (this.downloader!=null)
        {
            this.downloader.close();
            this.downloader=null;
        }
        if (this.connection!=null)
        {
            this.connection.close();
            this.connection=null;
        }
        this.switchState(this.getStartStateName(),false);
    }

    public void nextState()
    {
        if (this.stateStack.size()<1)
        {
            // With no suspended state to return to, the engine closes its downloader and
            // connection and the current state stays as it is.
            this.destroy();
            return;
        }
        if (this.currentState!=null)
        {
            this.currentState.destroyScene();
        }
        // The state suspended most recently is resumed and becomes current.
        HostFunctions next=(HostFunctions)this.stateStack.removeLast();
        next.resumeScene();
        this.currentState=next;
    }

    public HostFunctions getCurrentState()
    {
        return this.currentState;
    }

    @Override
    public int getFramePerSecond()
    {
        return Settings.getInt("FramesPerSecond");
    }

    @Override
    public void gravityChanged(float x,float y,float z)
    {
        // Values are truncated toward zero after scaling, so 9.81 becomes 98 and -0.35 becomes -3.
        this.gravity[0]=(int)(x*10);
        this.gravity[1]=(int)(y*10);
        this.gravity[2]=(int)(z*10);
    }

    public float getScaleX()
    {
        return this.scaleX;
    }

    @Override
    public synchronized void hideNotify()
    {
        this.hiddenTime=System.currentTimeMillis();
        // When background running is allowed, music is only muted so updateFrame can keep running;
        // otherwise all music is paused.
        if (this.isBackgroundAllowed())
        {
            Music.setMuted(true);
        } else {
            Music.pauseAll();
        }
        GestureTracker.reset();
        RenderQueue.reset();
        this.paused=true;
    }

    public float getScaleY()
    {
        return this.scaleY;
    }

    public void exit()
    {
        this.context.exitApplication();
        this.exited=true;
    }

    public int getGravityX()
    {
        return this.gravity[0];
    }

    @Override
    public void keyPressed(int keyCode)
    { }

    @Override
    public void keyReleased(int keyCode)
    { }

    public int getGravityY()
    {
        return this.gravity[1];
    }

    public int getGravityZ()
    {
        return this.gravity[2];
    }

    @Override
    public synchronized void paintFrame(AdaEGL20 gl,boolean behind)
    {
        // Nothing is drawn while the app is hidden, even if background updates continue.
        if (this.exited||this.paused)
        {
            return;
        }
        this.onBeforePaint(gl);
        if (this.sizeChanged)
        {
            gl.changeViewPort(this.captureWidth,this.captureHeight);
        }
        // Deferred deletions of GL buffers, queued sprites, meshes and text are flushed before
        // rendering.
        RenderContext.deleteBuffers(gl);
        SpriteImage.deleteQueued(gl);
        Effect.deleteMeshBuffers(gl);
        BitmapFont.checkStrings(gl);
        GestureTracker.poll();
        extend.PickTarget.clearTargets();
        try
        {
            engine.detail.Renderer.setDirty(behind);
            gl.resetMatrixStack();
            // Rendering failures are logged, then rethrown as engine errors that include the
            // script call trace.
            RenderQueue.render(gl,this.currentState,this.scaleX,this.scaleY,behind);
        }
        catch (Exception ex)
        {
            ex.printStackTrace(System.out);
            String trace=this.buildStackTrace(ex);
            throw new EngineException(4,trace);
        }

        // Pixels are read back after the scene is drawn at capture size, then the normal viewport
        // is restored.
        if (this.sizeChanged)
        {
            this.sizeChanged=false;
            this.captureFrame(gl);
            gl.resetViewPort();
        }
        this.onAfterPaint(gl);
    }


    @Override
    public void pointerDragged(int x,int y)
    {
        if (this.inputEnabled)
            GestureTracker.push(x,y,2);
    }

    @Override
    public void pointerPressed(int x,int y)
    {
        if (this.inputEnabled)
            GestureTracker.push(x,y,1);
    }

    @Override
    public void pointerReleased(int x,int y)
    {
        if (this.inputEnabled)
            GestureTracker.push(x,y,0);
    }

    /**
     * The downloader methods here need openDownloader first, since reload and closeDownloader set
     * the field to null.
     */
    public int getContentSize()
    {
        return this.downloader.getContentSize();
    }

    public void startDownload()
    {
        this.downloader.download();
    }

    public int getReceiveSize()
    {
        return this.downloader.getReceiveSize();
    }

    @Override
    public synchronized void showNotify()
    {
        if (this.isBackgroundAllowed())
        {
            Music.setMuted(false);
        } else {
            Music.resumeAll();
        }
        GestureTracker.reset();
        RenderQueue.reset();
        this.paused=false;
    }

    public byte[] getDownloadedContent()
    {
        return this.downloader.getContent();
    }

    public void disconnect()
    {
        // After this call connection is null, so handleMessage returns empty strings and
        // sendMessage reports success without sending.
        this.outBuffer=null;
        this.inBuffer=null;
        if (this.connection!=null)
        {
            this.connection.close();
            this.connection=null;
        }
    }

    @Override
    public synchronized void updateFrame()
    {
        if (this.exited)
        {
            return;
        }
        // A hidden app without background permission skips its updates entirely.
        if (this.paused&&!this.isBackgroundAllowed())
        {
            return;
        }
        // exit after ten minutes running in the background
        if (this.paused&&this.isBackgroundAllowed())
        {
            // 1000*60*10 is 600000 ms measured from hideNotify.
            if (System.currentTimeMillis()-this.hiddenTime>1000*60*10)
            {
                this.exit();
                return;
            }
        }
        extend.ButtonWidget.releaseIfIdle();
        try
        {
            // The frame counter and render queue reset come before the scheduler so scripts see
            // the new frame count and an empty queue; failures are wrapped with the script call
            // trace like paint errors.
            EngineBase.countFrame();
            RenderQueue.reset();
            ScriptThread.runScheduler();
        }
        catch (Exception ex)
        {
            ex.printStackTrace(System.out);
            String trace=this.buildStackTrace(ex);
            throw new EngineException(4,trace);
        }

    }
}
