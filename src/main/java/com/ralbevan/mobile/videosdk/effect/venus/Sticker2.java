/*
 * Wraps the process-wide VenusEffectService so that one sticker material is loaded at a time,
 * rendered on a GL thread and combined with face-lift settings. A status value moves between INIT,
 * RENDER_RUN, RENDER_PAUSE, RENDER_BACKUP and DESTROY, and every write to it happens under the
 * instance monitor. startShowSticker loads or unloads material, enableSticker pauses or resumes,
 * detachFromGL parks a loaded material in RENDER_BACKUP, render returns it to RENDER_RUN, and
 * release ends in DESTROY, after which no new material is accepted. Each thread that renders is
 * recorded, so that every enterGLThread on the service can be matched by one exitGLThread from
 * detachFromGL on that same thread.
 */
package com.ralbevan.mobile.videosdk.effect.venus;

import android.os.Environment;

import com.lorlator.mobile.venus.VenusEffectService;

import java.util.ArrayList;
import java.util.Locale;

import app.log.Logger;

public class Sticker2 {
    private static final String TAG = "Sticker2";
    public static final String STICKER2_INSTANCE = "Sticker2_instance";
    private static final String CONFIG_NORMAL_CONTROLLER_NAME = "config.json";
    private static final boolean VENUS_DEBUG = true;
    /**
     *  our ratio
     *  ==> used in setFaceliftLevel(eyeLevel,faceLevel,boolean useOurRatio)
     */
    private static final float EYE_STRENGTH_RATIO = 1.6f;
    /**
     * Multiplier for the face level in setFaceliftLevel, as EYE_STRENGTH_RATIO is for the eye
     * level; the product is truncated to int before it reaches the service.
     */
    private static final float FACE_STRENGTH_RATIO = 0.7f;

    /**
     * Path of the last successful load. It is null when nothing is loaded, after a failed load,
     * after an unload request and after release. startShowSticker compares it with equals so that
     * the same material is not loaded again.
     */
    private String mCurrentMaterial = null;
    private VenusErrorCallback mVenusErrorCallback;

    public enum STATUS{
        UNINIT, INIT,
        RENDER_PAUSE,
        RENDER_RUN,
        RENDER_BACKUP,
        DESTROY }
    /**
     * Written only while holding the instance monitor; isRenderable reads it without locking.
     */
    private STATUS mStatus = STATUS.INIT;

    /**
     * Makes whole startShowSticker calls run one at a time, so two loads never interleave. The
     * slow unload and load steps run outside the instance monitor, which leaves render and
     * enableSticker free to run in the meantime.
     */
    private final Object mLockingLock = new Object();
    /**
     * Ids of threads that render entered into the service's GL context and that detachFromGL has
     * not yet removed. It is only accessed while holding the instance monitor.
     */
    private ArrayList<Long> mThreadList = new ArrayList<>();

    /**
     * Registered with the service on the first startShowSticker call of an instance; it only logs
     * the error code and text.
     */
    public static class VenusErrorCallback implements VenusEffectService.VenusErrorCallback{
        @Override
        public void onError(int errCode, String errStr) {
            Logger.info(TAG, "[onError] errCode = " + errCode
                    + ", errStr = " + errStr);
        }
    }

    /**
     * The caller must hold the instance monitor. It is true in each state that has a material
     * loaded in the service (running, paused or backed up); INIT, UNINIT and DESTROY count as not
     * loaded.
     */
    private boolean isLoadedLocked(){
        return mStatus == STATUS.RENDER_RUN
                || mStatus == STATUS.RENDER_BACKUP
                || mStatus == STATUS.RENDER_PAUSE;
    }

    public Sticker2() {
        // Turns on the service's debug mode before this object makes any other service call.
        VenusEffectService.setDebugEnabled(VENUS_DEBUG);
        Logger.info(TAG, "[Sticker2] constructor this= " + this);
    }

    /** you must call it in GL thread */
    private void bindThreadWithLock(){
        long curThreadID = Thread.currentThread().getId();
        // The first rendering thread enters the GL context and is recorded. A thread that is
        // already in the list does nothing, so repeated renders on one thread enter only once. A
        // new thread that arrives while others are still recorded is logged as a missing
        // exitGLThread, and is then entered and added as well.
        if(mThreadList.size() == 0) {
            VenusEffectService.getInstance().enterGLThread();
            mThreadList.add(curThreadID);
            Logger.info(TAG , "[render] enterGLThread " + curThreadID + "," + this);
        }else if(mThreadList.size() != 0
                && ! mThreadList.contains(curThreadID)){
            Logger.info(TAG, "[render] ERROR! last thread do NOT call exitGLThread " + this);
            for (Long threadId : mThreadList) {
                Logger.info(TAG, "[render] ERROR! " + threadId +" do NOT call exitGLThread " + this);
            }
            VenusEffectService.getInstance().enterGLThread();
            mThreadList.add(curThreadID);
        }
    }
    public void enableSticker(boolean enable){
        synchronized (this) {
            Logger.debug(TAG, "[enableSticker] enable " + enable + " Thread = " + Thread.currentThread().getName());
            // false pauses only a running sticker; true resumes from pause or from backup. Any
            // other combination, such as false in RENDER_BACKUP or any request in INIT or DESTROY,
            // leaves the status unchanged and is only logged.
            if (!enable && mStatus == STATUS.RENDER_RUN) {
                mStatus = STATUS.RENDER_PAUSE;
            } else if (enable && mStatus == STATUS.RENDER_PAUSE) {
                mStatus = STATUS.RENDER_RUN;
            } else if (enable && mStatus == STATUS.RENDER_BACKUP) {
                // backup -> enableSticker(true)
                mStatus = STATUS.RENDER_RUN;
            }else{
                Logger.verbose(TAG, String.format(
                        "[enableSticker] request %b in status %s ",
                        enable, mStatus.name()));
            }
        }
    }

    /** @param material same as current: return true. null: unload and return true. After release: return false */
    public boolean startShowSticker(String material) {

        Logger.info(TAG, "[startShowSticker] material " + material);
        synchronized (mLockingLock) {
            // Created and registered lazily under mLockingLock, so registration happens once per
            // instance.
            if(mVenusErrorCallback == null) {
                mVenusErrorCallback = new VenusErrorCallback();
                VenusEffectService.getInstance().setVenusErrorCallback(mVenusErrorCallback);
            }

            boolean ok = true;
            if (material != null) {
                // Checked again after loading. If release ran while the monitor was not held, the
                // status is DESTROY and the new material is unloaded instead of being marked
                // running.
                STATUS skip = STATUS.DESTROY;

                boolean needUnload = false;
                synchronized (this) {

                    if(skip == mStatus)return false;

                    // mCurrentMaterial is non-null here, because RENDER_RUN is only set after a
                    // successful load. Replacing a different loaded material first resets the
                    // status to INIT, so isRenderable and enableSticker treat it as unloaded while
                    // the swap runs outside this monitor.
                    if (isLoadedLocked()) {
                        if(mCurrentMaterial.equals(material)){
                        	Logger.debug(TAG, "[startShowSticker]  mCurrentMaterial == matieral ");
                            return true;
                        }
                        needUnload = true;
                        mStatus = STATUS.INIT;
                    }
                }

                // needUnload only drives this log. The service is unloaded just below in every
                // case, whether or not anything was loaded.
                if(needUnload){
                    Logger.info(TAG , "[startShowSticker] forgot to unload? " + mCurrentMaterial);
                }

                // call UnloadMaterial and call LoadMaterial as a couplet.
                VenusEffectService.getInstance().unloadMaterial();

                Logger.info(TAG, "[startShowSticker] path = " + material);
               boolean debugSticker = true;
                String normalStickerPath = null;
                // With both debug flags true, a material path that contains one of four fixed
                // markers is replaced by a numbered folder under external storage, and the first
                // match in the order below wins. Any other path clears debugSticker, so the
                // caller's path is used. For example, a path containing 1779 loads from the
                // external storage root plus /materialroot/2/.
                if (VENUS_DEBUG && debugSticker) {
                    normalStickerPath = material;
                    if (material.contains("1778")) {
                        normalStickerPath = Environment
                                .getExternalStorageDirectory().getPath()
                                + "/materialroot/1/";
                    }else if(material.contains("1779")){
                        normalStickerPath = Environment
                                .getExternalStorageDirectory().getPath()
                                + "/materialroot/2/";
                    }else if(material.contains("1391")){
                        normalStickerPath = Environment
                                .getExternalStorageDirectory().getPath()
                                + "/materialroot/3/";
                    }else if(material.contains("1780")){
                        normalStickerPath = Environment
                                .getExternalStorageDirectory().getPath()
                                + "/materialroot/4/";
                    }else {
                        debugSticker = false;
                    }

                    if (debugSticker) {
                        Logger.verbose(TAG, " !! VENUS_DEBUG !! ");
                        Logger.verbose(TAG, " Change Path to " + normalStickerPath);
                        Logger.verbose(TAG, " !! VENUS_DEBUG !! ");
                    }
                }

                // The second argument is null. On failure mCurrentMaterial becomes null and the
                // status is left as it was, so false is returned and nothing is marked running.
                ok = VenusEffectService.getInstance().loadMaterial(
                        debugSticker ? normalStickerPath : material, null);

                if(!ok){
                    Logger.info(TAG, "[startShowSticker] initiateGestureMagic fail");
                    mCurrentMaterial = null;
                }else{
                    Logger.debug(TAG, "[startShowSticker] initiateGestureMagic ok");
                    mCurrentMaterial = material;
                }
                synchronized (this){
                    if(mCurrentMaterial != null){
                        if( mStatus != skip){
                            mStatus = STATUS.RENDER_RUN;
                        }else{
                            // released while loading: drop the loaded material
                            VenusEffectService.getInstance().unloadMaterial();
                        }
                    }
                }
            } else {
                // A null material unloads only when something is loaded, clears the current
                // material in every case and returns true, even after release.
                boolean needUnload = false;
                String backup = null;
                synchronized (this) {

                    if(isLoadedLocked()){
                        backup = mCurrentMaterial != null ? mCurrentMaterial : "null";
                        needUnload = true;
                        mStatus = STATUS.INIT;
                    }else {
                        Logger.info(TAG, String.format(
                                "[startShowSticker] request off sticker in status %s ", mStatus.name()));
                    }
                    mCurrentMaterial = null;
                }
                if(needUnload) {
                    Logger.info(TAG, "[startShowSticker] unload " + backup);
                    VenusEffectService.getInstance().unloadMaterial();
                }
            }
            return ok;
        }
    }

    public int getTriggerFlags(){
        // Returns 0 without calling getInstance when the service has no instance yet.
        if(VenusEffectService.hasInstance()){
            return VenusEffectService.getInstance().getTriggerFlags();
        }

        return 0;
    }
    public boolean isRenderable() {
        // Read without the lock. A paused sticker is not renderable, but a backed-up one is,
        // because render turns RENDER_BACKUP back into RENDER_RUN.
        return mStatus == STATUS.RENDER_RUN
                || mStatus == STATUS.RENDER_BACKUP;
    }

    public int render(int textureId, long timestamp, boolean transform, byte[] sourceData,
                      int width, int height, int fullStride, int miniStride) {
        synchronized (this){
            // Runs on the GL thread: the thread is entered into the service before drawing.
            // render2 is called in every status, INIT and DESTROY included, and its int result is
            // returned unchanged.
            bindThreadWithLock();
            if(mStatus == STATUS.RENDER_BACKUP){
                Logger.info(TAG, "[render] pause -> run");
                mStatus = STATUS.RENDER_RUN;
            }
            return VenusEffectService.getInstance().render2(textureId, timestamp, transform, sourceData, width, height, fullStride, miniStride);
        }
    }

    public void detachFromGL(){

        Logger.warn(TAG, "[detachFromGL] status = " + mStatus);

        synchronized (this) {
            // Running or paused moves to RENDER_BACKUP and keeps the material loaded; other states
            // are left alone.
            if(mStatus == STATUS.RENDER_RUN || mStatus == STATUS.RENDER_PAUSE){
                mStatus = STATUS.RENDER_BACKUP;
            }

            long curThreadID = Thread.currentThread().getId();
            int size = mThreadList.size();
            // Only a thread that render recorded calls exitGLThread and is removed from the list
            // by value. Otherwise nothing is exited and the situation is only logged, so detaching
            // from a thread that never rendered has no effect on the service.
            if(size != 0
                    && mThreadList.size() != 0
                    && mThreadList.contains(curThreadID)) {
                Logger.info(TAG, "[detachFromGL] exitGLThread " + curThreadID + "," + this);
                VenusEffectService.getInstance().exitGLThread();
                mThreadList.remove(Long.valueOf(curThreadID));
            }else {
                if(size == 0 ){
                    Logger.warn(TAG, "[detachFromGL] do not sticker2.render/or enterGLThread " +
                            Thread.currentThread().getName() + "," + this);
                }else{
                    Logger.info(TAG, "[detachFromGL] ERROR! some threads NOT call exitGLThread ," + this);
                    for (Long threadId : mThreadList) {
                        Logger.info(TAG, "[detachFromGL] ERROR! " + threadId + " do NOT call exitGLThread ," + this);
                    }
                }
            }
        }
    }

    public void setResourcePaths(String[] paths) {
        // Resource paths are static on the service class, so they are shared by every Sticker2
        // instance.
        VenusEffectService.setResourcePaths(paths);
    }

    public void removeAllResourcePaths(){
        VenusEffectService.removeAllResourcePaths();
    }

    /** not stop render thread. */
    public void release() {
        synchronized (this) {
            Logger.info(TAG, "[release] status = " + mStatus + " Thread = "
                    + Thread.currentThread().getName());
            // Unloads only when a material is loaded. The thread list is not touched, so
            // exitGLThread still happens only through detachFromGL. After DESTROY,
            // startShowSticker with a non-null material returns false.
            if (isLoadedLocked()) {
                Logger.info(TAG, "[release] unloadMaterial ");
                VenusEffectService.getInstance().unloadMaterial();
            }
            mCurrentMaterial = null;
            mStatus = STATUS.DESTROY;
        }
    }

    /**
     * Applies our strength ratios to the levels and logs the time taken.
     * @param eyeLevel eye level
     * @param faceLevel face level
     */
    public void setFaceliftLevel(int eyeLevel ,int faceLevel){
        // Each level is scaled and then truncated toward zero. eyeLevel 5 gives 8 (5 × 1.6), and
        // faceLevel 5 gives 3 (3.5 truncated). The logged duration is the wall-clock milliseconds
        // of the service call alone.
        long duration = System.currentTimeMillis();
        VenusEffectService.getInstance().setFaceliftLevel(
                (int) (eyeLevel * EYE_STRENGTH_RATIO),
                (int) (faceLevel * FACE_STRENGTH_RATIO), true);
        duration = System.currentTimeMillis() - duration;
        Logger.info(TAG, "[setFaceliftLevel] "+duration);
    }

    public void setParameterOfFaceLiftEye(int strength){
        // Commands go to exec as text. Locale.ENGLISH keeps the number in ASCII digits, so
        // strength 40 gives SetParameterOfFaceLiftEye(40). A false result is only logged.
        String cmd = String.format(Locale.ENGLISH, "SetParameterOfFaceLiftEye(%d)", strength);
        if (!VenusEffectService.getInstance().exec(cmd)) {
            Logger.info(TAG, cmd + " => fail");
        }
    }

    public void setParameterOfFaceLiftFace(int strength){
        String cmd = String.format(Locale.ENGLISH, "SetParameterOfFaceLiftFace(%d)", strength);
        if (!VenusEffectService.getInstance().exec(cmd)) {
            Logger.info(TAG, cmd +" => fail");
        }

    }
    public void setShowFaceLift(boolean showFaceLift){
        // %b prints true or false, for example SetShowFaceLift(true); a failed exec is only
        // logged.
        String cmd = String.format("SetShowFaceLift(%b)", showFaceLift);
        if (!VenusEffectService.getInstance().exec(cmd)) {
            Logger.info(TAG, cmd +" => fail");
        }
    }

    public void resetRenderState(){
        synchronized (this){
            // onRecordStart is forwarded only while a material is loaded (running, paused or
            // backed up); otherwise the request is logged and dropped.
            if(isLoadedLocked()) {
                VenusEffectService.getInstance().onRecordStart();
            }else{
                Logger.info(TAG , "[resetRenderState] failed ! invalid state "+mStatus);
            }
        }
    }
}
