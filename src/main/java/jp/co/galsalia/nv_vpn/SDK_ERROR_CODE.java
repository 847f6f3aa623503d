/*
 * Maps each VPN connection error outcome to a fixed integer code, with zero for no error and a
 * negative value for every failure. intValue gives the integer that is sent to other components,
 * and valueOf(int) turns a received integer back into its constant.
 */
package jp.co.galsalia.nv_vpn;

/**
 * SDK VPN接続エラー結果を示すパラメタ.
 *
 */
public enum SDK_ERROR_CODE {
    /** エラー無し. */
    CONNECT_ERROR_NONE(0),
    /** VPN接続準備エラー. */
    CONNECT_ERROR_PREPARE(-1),
    /** VPN接続準備中. */
    CONNECT_ERROR_LOCK(-2),
    /** VPN接続数値エラー. */
    CONNECT_ERROR_PARAM(-3),
    /** VPN内部エラー. */
    CONNECT_ERROR_INTERNAL(-900),
    /** VPN接続認証エラー. */
    CONNECT_ERROR_AUTH(-10),
    /** VPN接続ネットワークエラー. */
    CONNECT_ERROR_NETWORK(-20),
    /** VPN接続対象サーバーエラー. */
    CONNECT_ERROR_SERVER(-30),
    /** VPN接続内部エラー(Android VPNライブラリ関連の処理エラーによるもの). */
    CONNECT_ERROR_VPN(-998),
    /** VPN接続システムエラー. */
    CONNECT_ERROR_SYSTEM(-999),
    /** VPN接続準備キャンセルエラー. */
    CONNECT_ERROR_CANCEL_PREPARE(-1000);

    /** ID値. */
    private final int id;

    private SDK_ERROR_CODE(int value) {
        this.id = value;
    }

    /**
     * Scans all constants in declaration order and returns null, not an exception, for a value
     * with no constant; for example, valueOf(-5) is null, so callers must check the result.
     */
    public static SDK_ERROR_CODE valueOf(int value) {
        for(SDK_ERROR_CODE type: values()) {
            if(type.intValue() == value) {
                return type;
            }
        }
        return null;
    }

    /**
     * ID値取得.
     *
     * @return ID値
     */
    public int intValue() {
        return id;
    }
}
