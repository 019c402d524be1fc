/*
 * Mutable holder for a client id and customer string, set with chained with-methods that return
 * the same instance. The customer starts as "", while the id stays null until withId is called.
 */
package cn.m4399.operate.account.onekey.api;

public final class Client {

    private String id;
    private String customer = "";

    public String customer() {
        return customer;
    }

    public String id() {
        return id;
    }

    public Client withCustomer(String customer) {
        this.customer = customer;
        return this;
    }

    public Client withId(String id) {
        this.id = id;
        return this;
    }
}
