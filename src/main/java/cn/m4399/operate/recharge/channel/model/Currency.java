/*
 * Holds the currency name and exchange rate read from a JSON object; a missing name becomes an
 * empty string and a missing rate becomes 1.
 */
package cn.m4399.operate.recharge.channel.model;

import org.json.JSONObject;

public class Currency {
    public final String name;
    public final int rate;

    public Currency(JSONObject data) {
        this.name = data.optString("currency_name", "");
        this.rate = data.optInt("currency_rate", 1);
    }

    @Override
    public String toString() {
        return "Currency{" +
                "name='" + name + '\'' +
                ", rate=" + rate +
                '}';
    }
}
