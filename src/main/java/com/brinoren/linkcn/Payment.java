/*
 * Holds one payment's order number, pay time, fee and status, all as strings set once by the
 * constructor and read through getters.
 */
package com.brinoren.linkcn;

class Payment {
    private String ordernumber;
    private String paytime;
    private String fee;
    private String paystatus;


    /**
     * No constructor argument or setter assigns this, so getImageId returns 0.
     */
    private int imageId;

    public Payment(String ordernumber,String paytime,String fee, String paystatus) {
        this.ordernumber = ordernumber;
        this.paytime = paytime;
        this.fee = fee;
        this.paystatus = paystatus;
    }

    public String getOrdernumber() {
        return ordernumber;
    }

    public String getPaytime() {
        return paytime;
    }

    public String getFee() {
        return fee;
    }

    public String getPaystatus() {
        return paystatus;
    }

    public int getImageId(){
        return imageId ;
    }

}
