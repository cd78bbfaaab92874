/*
 * Keeps the v_ctrl bit word from sdk/init in a singleton and answers each feature query by masking
 * it with the enum constant's power-of-two bit. Call init before isFlagSet; until then every flag
 * reads as off.
 */
package com.weldeno.base;

/**
 * Feature switches sent by sdk/init as the bit word v_ctrl.
 */
public class SDKInitFlag {

    public enum SDKFlag {
        FLAG_HEART(1),
        FLAG_COUP(2),
        FLAG_LOG_UPLOAD(4),
        FLAG_FLOAT_18(8),
        FLAG_GOOGLE_LOGIN(16),
        FLAG_REAL_CERTIFICATION(32),
        FLAG_NEED_REAL(64);

        private final int mask;

        SDKFlag(int mask) {
            this.mask = mask;
        }

        public int getMask() {
            return mask;
        }
    }

    private static final SDKInitFlag INSTANCE = new SDKInitFlag();

    /**
     * volatile, so a value set by init on one thread is seen by readers on other threads.
     */
    private volatile int vCtrl;

    private SDKInitFlag() {
    }

    public static SDKInitFlag getInstance() {
        return INSTANCE;
    }

    public void init(int vCtrl) {
        this.vCtrl = vCtrl;
    }

    public boolean isFlagSet(SDKFlag flag) {
        // Example: vCtrl 40 (32+8) sets FLAG_REAL_CERTIFICATION and FLAG_FLOAT_18; for FLAG_HEART,
        // 40 & 1 = 0, so it is false.
        return (vCtrl & flag.getMask()) != 0;
    }
}
