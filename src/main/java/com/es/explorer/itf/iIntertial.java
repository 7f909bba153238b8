package com.es.explorer.itf;

/**
 * Full-screen ad callbacks. adPref carries the placement key given to EsLoad, such as start_app or
 * complete_activity.
 */
public interface iIntertial {
    String IRON = "iron";
    String ADMOB = "admob";
    String OPEN_ADS = "openads";
    String FAN = "fb";
    /** kiểm tra cái nào đã load được quảng cáo **/
    void onAdLoaded(String adPref, String typeAds);
    /**khi dismiss quảng cáo thì sẽ gọi vào phương thức này để thông báo quảng cáo đã
     * đóng lại
     * sẽ tiến hành load lại quảng cáo tiếp theo
     * **/
    void onAdDismiss(String adPref, String typeAds);
    /** chú ý để tìm được hết quảng cáo thì nên nhét thêm phương thức loadAds() vào đây
     * **/
    void onAdFailed(String adPref, String typeAds);

}
