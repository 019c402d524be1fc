/*
 * Display and capture settings for the Tencent verification screen, set through chainable setters
 * that return this. ApiFaceVerifier.init installs a default instance: Simplified Chinese, white,
 * no video recording and no voice. doVerifyImpl passes the provider's options to FvArgs.toBundle.
 */
package cn.m4399.operate.fv.port.api;

public class FvOptions {
    public String language = "WBFaceVerifyLanguage_zh_cn";
    public String color = "white";
    public boolean isRecordVideo = false;
    public boolean isPlayVoice = false;

    public FvOptions PlayVoice(boolean play) {
        isPlayVoice = play;
        return this;
    }

    public FvOptions color(String colorName) {
        color = colorName;
        return this;
    }

    public FvOptions language(String lang) {
        language = lang;
        return this;
    }

    public FvOptions recordVideo(boolean record) {
        isRecordVideo = record;
        return this;
    }

    @Override
    public String toString() {
        return "FvOptions{"
                + ", language='" + language + '\''
                + ", color='" + color + '\''
                + ", isRecordVideo=" + isRecordVideo
                + ", isPlayVoice=" + isPlayVoice
                + '}';
    }
}
