package com.sysanex.sdk.peripheral;

/**
 * 주변기기와의 통신이 완료된 후 콜백객체로 사용된다.
 */
public interface PeripheralAccessListener {

    /**
     * 주변기기 상세정보 읽기가 성공한 경우 호출된다.
     *
     * @param peripheral
     * @param event
     */
    void onReadingCompleted(Peripheral peripheral, PeripheralEvent event);

    /**
     * 주변기기 상세정보 읽기가 실패한 경우 호출된다.
     *
     * @param peripheral
     * @param event
     */
    void onReadingFailed(Peripheral peripheral, PeripheralEvent event);

    /**
     * 주변기기 설정하기가 성공한 경우 호출된다.
     *
     * @param peripheral
     * @param characteristic
     */
    void onChangingCompleted(Peripheral peripheral, PeripheralChangeEvent characteristic);

    /**
     * 주변기기 설정하기가 실패한 경우 호출된다.
     *
     * @param peripheral
     * @param characteristic
     */
    void onChangingFailed(Peripheral peripheral, PeripheralChangeEvent characteristic);

    /**
     * Put password action has been completed successfully
     *
     * @param peripheral Instance of found peripheral id.
     */
    void onAuthenticatingCompleted(Peripheral peripheral);

    /**
     * Put password action failed.
     *
     * @param peripheral Instance of found peripheral id.
     */
    void onAuthenticatingFailed(Peripheral peripheral);

    /**
     * Change password action has been completed successfully
     *
     * @param peripheral Instance of found peripheral id.
     */
    @Deprecated
    void onPasswordChangingCompleted(Peripheral peripheral);

    /**
     * Change password action failed.
     *
     * @param peripheral Instance of found peripheral id.
     */
    @Deprecated
    void onPasswordChangingFailed(Peripheral peripheral);
}
