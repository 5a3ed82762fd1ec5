/*
 * Holds the settings for one proxy connection, with a built-in default for each setting. The
 * no-argument constructor swaps host, remote port and password for those of the link currently
 * selected in the app. init and the three-argument constructor set those three directly instead.
 */
package com.brinoren.linkcn;

import android.net.Uri;

import com.brinoren.linkcn.Model.Link;
import com.brinoren.linkcn.Utils.MyUtil;

import java.util.Date;

/**
 * Profile represents a Shadowsocks configuration.
 */
public class Profile {

    String plugin;
    long rx;
    long tx;
    long userOrder;//用户为节点排的序号
    int id = 0;

    String name="proxyservice";
    String host="203.0.113.10";
    int localPort = 8388;
    int remotePort = 12223;
    String password="password";
    String method="aes-256-cfb";

    String route = "all"; // route mode or acl mode
    String remoteDns = "8.8.8.8";
    String proxyApps = "";
    boolean bypass =false;// allow bypass mode
    boolean udpdns = false;
    boolean ipv6 = false;
    String individual = "";

    Date date = new Date();
    public Profile(){
        // Needs Config's context to be set beforehand. Host is assigned before the port is parsed,
        // so a non-numeric port keeps the default port and password but the new host.
        Link selected= MyUtil.getSelectedLink( Config.getInstance().context);
        if (selected!=null) {
            try {
                this.host=selected.getServer();
                this.remotePort=Integer.parseInt(selected.getPort());
                this.password=selected.getPassword();
            }catch (Exception ex){

            }
        }
    }
    public Profile(String server,int port,String pass)
    {
        this.host=server;
        this.remotePort=port;
        this.password=pass;
    }
    Uri toUri() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("com.brinoren.ss");
        return builder.build();
    }

    public static Profile init(String server,int port,String pass)
    {
        return new Profile(server,port,pass);
    }
}
