/*
 * Holds the setup types for the float assist ball: Builder carries the host activity, logo style
 * and start position into AssistBallProxy, and MessageBuilder collects a pop message's text and
 * flags before create() copies them into a Message. The two listener interfaces report clicks on
 * the ball and on popped message content.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;

/**
 * The manager of the float assist ball.
 */
class AssistBall {
    static Builder creator(Activity activity) {
        return new Builder(activity);
    }

    interface OnAssistBallEventListener {
        void onAssistClick();
    }

    interface OnAssistPopEventListener {
        void onPopContentClick();
    }

    static class Message {
        final String title;
        final String content;
        final boolean enableContentClick;
        final boolean isIndiePop;

        /**
         * The constructor does not set these layout values, so they start as null and 0.
         */
        String[] contentLines;
        float titleHeight;
        float contentHeight;
        float textUnit;

        Message(MessageBuilder builder) {
            title = builder.title;
            content = builder.content;
            enableContentClick = builder.enableContentClick;
            isIndiePop = builder.unMulti;
        }
    }

    static class Builder {
        final Activity activity;

        /**
         * Style 0 and position 0 are the defaults; AssistBallView.Builder maps styles 1 to 3 to
         * other logos and keeps the default pair for any other value.
         */
        int logoStyle = 0;
        int position = 0;

        Builder(Activity activity) {
            this.activity = activity;
        }

        Builder setPosition(int position) {
            this.position = position;
            return this;
        }

        Builder setStyle(int style) {
            this.logoStyle = style;
            return this;
        }
    }

    static class MessageBuilder {
        /**
         * Empty defaults keep Message.title and content non-null unless title() or content() is
         * given null.
         */
        String title = "";
        String content = "";
        boolean enableContentClick = false;
        boolean unMulti = false;

        MessageBuilder content(String msg) {
            content = msg;
            return this;
        }

        Message create() {
            return new Message(this);
        }

        MessageBuilder enableMessageClick(boolean b) {
            enableContentClick = b;
            return this;
        }

        MessageBuilder enableMulti(boolean b) {
            // The flag is stored unchanged and becomes Message.isIndiePop.
            unMulti = b;
            return this;
        }

        MessageBuilder title(String t) {
            title = t;
            return this;
        }
    }
}
