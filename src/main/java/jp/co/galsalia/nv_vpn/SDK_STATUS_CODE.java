/*
 * Maps each VPN connection state to a fixed integer code and back. Connection states use 1 to 11,
 * the permission-prepare outcomes use 101 to 103, and revocation uses -200.
 */
package jp.co.galsalia.nv_vpn;

/**
 * SDK VPN接続状態を示すパラメタ
 *
 */
public enum SDK_STATUS_CODE {
    /** 接続準備中. */
    PREPARE(1),
    /** 接続中. */
    CONNECTING(2),
    /** 接続済み. */
    CONNECTED(3),
    /** 切断中. */
    DISCONNECTING(10),
    /** 切断済み. */
    DISCONNECTED(11),
    /** 接続準備完了(Prepare済み)※接続処理はされていない. */
    PREPARED(101),
    /** 接続準備成功(許可OK). */
    PREPARE_OK(102),
    /** 接続準備失敗(許可NG). */
    PREPARE_CANCEL(103),
    /** 接続解除. */
    REVOKED(-200);

    /** ID値. */
    private final int id;

    private SDK_STATUS_CODE(int value) {
        this.id = value;
    }

    /**
     * Does a linear search over all constants and returns null for an unknown code such as 4.
     */
    public static SDK_STATUS_CODE valueOf(int value) {
        for (SDK_STATUS_CODE type: values()) {
            if (type.intValue() == value) {
                return type;
            }
        }
        return null;
    }

    /**
     * ID値取得.
     *
     * @return ID値
     *
     */
    public int intValue() {
        return id;
    }
}
