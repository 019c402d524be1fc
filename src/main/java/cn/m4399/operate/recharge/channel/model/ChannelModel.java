package cn.m4399.operate.recharge.channel.model;

import cn.m4399.operate.recharge.ApiRecharge;
import cn.m4399.operate.recharge.channel.impl.AbsPayImpl;
import cn.m4399.operate.recharge.channel.layout.ChannelInflator;
import cn.m4399.operate.recharge.order.OrderModel;
import cn.m4399.operate.recharge.status.PayStatus;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.app.AbsActivity;

/**
 * Meta info for channel, including ConfirmAction, ChannelInflator and layout file.
 * And provides payImpl, the pay implementation for this channel.
 */
public abstract class ChannelModel {

    /**
     * Runs when the confirm button is tapped. The outcome goes to the listener, not to a return
     * value.
     */
    public interface ConfirmAction {
        void execute(AbsActivity activity, OrderModel order, AlListener<PayStatus> listener);
    }

    /**
     * Id of this channel. This is the constant id for the channel.
     *
     * @see ChannelId
     */
    protected String id;

    /**
     * The channel config from server
     */
    protected PayChannel config;

    /**
     * The layout file for this channel.
     */
    protected int layoutId;

    /**
     * Initializes widgets used in layout file.
     */
    protected ChannelInflator inflator;

    /**
     * Text which will be displayed on confirm button.
     */
    protected int confirmText;

    /**
     * Action when confirm button tapped.
     */
    protected ConfirmAction confirmAction;

    /**
     * Pay implementation of this channel.
     *
     * @see AbsPayImpl
     */
    private AbsPayImpl payImpl;

    /**
     * Define different actions when confirm button tapped.
     */
    public ConfirmAction confirmAction() {
        return confirmAction;
    }

    /**
     * Text of the confirm button.
     */
    public int confirmText() {
        return confirmText;
    }

    /**
     * Initialize views for a certain channel.
     */
    public ChannelInflator inflator() {
        return inflator;
    }

    /**
     * Layout file of channel panel.
     */
    public int layoutId() {
        return layoutId;
    }

    /**
     * Create implementation for pay channel.
     *
     * @see AbsPayImpl
     */
    public AbsPayImpl payImpl() {
        // Built once from the id current at the first call and then kept. A later withId does not
        // replace it, so set the id before the first call.
        if (null == payImpl) payImpl = AbsPayImpl.newPayImpl(id);
        return payImpl;
    }

    @Override
    public String toString() {
        // inflator and confirmAction must be set before this is called, because their classes are
        // read without a null check.
        return "ChannelModel{" +
                "id='" + id + '\'' +
                ", layoutId=" + layoutId +
                ", inflator=" + inflator.getClass().getName() +
                ", confirmText=" + confirmText +
                ", confirmAction=" + confirmAction.getClass().getName() +
                ", payImpl=" + payImpl +
                '}';
    }

    /**
     * Sets the id and, at the same time, looks up the server config with that id. Call this before
     * payImpl(), which caches an implementation built from the id.
     */
    public void withId(String id) {
        this.id = id;
        this.config = ApiRecharge.singleton().config().find(id);
    }
}
