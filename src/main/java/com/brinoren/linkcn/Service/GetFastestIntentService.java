/*
 * Measures reachability and ping latency for a list of proxy servers and records the result. The
 * server list either comes as JSON in the intent's "data" extra or, when that extra is absent, is
 * fetched from a remote endpoint. In both paths each Link gets its own thread running pingData,
 * which writes into the shared dataList and timeList. waitForAllThreads joins those threads on a
 * further thread and picks the lowest time among the recommended entries with getFastest(List).
 * savePingResult then stores every link plus the chosen title in the "Link" preferences and
 * broadcasts the title to the action given by the "activity" extra.
 */
package com.brinoren.linkcn.Service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.brinoren.linkcn.Config;
import com.brinoren.linkcn.Model.Link;
import com.brinoren.linkcn.OKHttp.MyOKHttp;
import com.brinoren.linkcn.OKHttp.OKHttpCallBack;
import com.brinoren.linkcn.Util;
import com.brinoren.linkcn.Utils.MyUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetFastestIntentService extends IntentService {
    /**
     * Raw whole-millisecond ping time per list position, written by each ping thread through
     * setPingTime.
     */
    private Map<Integer, Integer> timeList = new HashMap<>();
    /**
     * Counter bumped every 3 ms by the timer in pingData; each ping resets it to 0, and all ping
     * threads share this one field.
     */
    private int time = 0;
    private List<Link> dataList = new ArrayList<>();
    private int fastest = 0;
    /**
     * Broadcast action taken from the "activity" extra; when it is empty no result broadcast is
     * sent.
     */
    private String filter = "";
    private int fastestPosition = 0;
    private boolean canSend = false;
    /**
     * Recommended servers; on the intent path this is the same list object as dataList, so every
     * entry counts as recommended.
     */
    private List<Link> recommendList = new ArrayList<>();
    public GetFastestIntentService(){
        // Appending the current time gives each instance a distinct worker-thread name.
        super("GetFastestIntentService" + System.currentTimeMillis());

    }


    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        try{
            if(intent.hasExtra("activity")){
                filter = intent.getStringExtra("activity");
            }
            if(intent.hasExtra("data")){


                // fastjson maps each element of the JSON array string onto a Link.
                dataList = JSON.parseArray(intent.getStringExtra("data"), Link.class);
                // Both fields now refer to one list, so the sublist taken in waitForAllThreads
                // spans all of dataList.
                recommendList = dataList;
                joinThreads.clear();
                for (int i = 0; i < dataList.size(); i++) {
                    // Copied into a final local so the anonymous Runnable can capture this index.
                    final int id = i;
                    try {
                        final Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                pingData(id, dataList.get(id).getServer());
                            }
                        });
                        // Kept so waitForAllThreads can join every ping thread of this batch.
                        joinThreads.add(thread);
                        thread.start();
                        Log.i("tagsss", "start ping "+id);
                    } catch (Exception e) {
                    }
                }
                // Returns at once; the joining and saving run on a separate thread.
                waitForAllThreads();

            }else{
                // Without "data" the list is fetched from the server, and pinging starts inside
                // the request callback.
                getRemoteServers();

            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }




    private void pingData(final int position, String server) {
        Process process = null;
        Timer timer = null;
        time = 0;
        try {
            Runtime runtime = Runtime.getRuntime();
            final String host = server == null ? "" : server.trim();
            // A blank host, or one starting with '-' that ping could read as an option, is
            // rejected; the catch below only prints the exception and the entry keeps its previous
            // state.
            if (host.isEmpty() || host.startsWith("-")) {
                throw new IllegalArgumentException("invalid server: " + server);
            }
            // One echo request (-c 1) with a 2-second reply wait (-W 2); the array form of exec
            // hands the host to ping as a single argument without shell parsing.
            final String[] commandArgs = new String[]{"ping", "-c", "1", "-W", "2", host};
            final String command = TextUtils.join(" ", commandArgs);
            Log.i("ping", command);
            final long startTime = System.currentTimeMillis();
            timer = new Timer();
            // Ticks the shared time field every 3 ms until it is cancelled in finally.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    time++;
                }
            },0,3);
            process = runtime.exec(commandArgs);
            // Blocks until ping exits; exit code 0 means a reply came back.
            final int result = process.waitFor();
            final InputStream input =  process.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(input));
            String strLine = "";
            String outStr = "";
            while ((strLine = br.readLine()) != null) {
                outStr += strLine;
                outStr += "\n";
            }
            final long enTime = System.currentTimeMillis();
            // round-trip time as printed by ping, e.g. "time=12.3"
            String regEx = "time=([0-9.])+";
            // group() returns the whole match, e.g. "time=12.3"; stripping the prefix and
            // truncating gives ttime 12. With no match, as for an unreachable host, ttime stays 0.
            Pattern pattern = Pattern.compile(regEx);
            Matcher m = pattern.matcher(outStr);
            int ttime = 0;
            if (m.find()) {
                String stime = m.group();
                if (stime != null) {
                    ttime = (int) Float.parseFloat(stime.replaceAll("time=", ""));
                }
            }

            // Only a zero exit code marks the server usable; either way the parsed time goes to
            // setPingTime.
            if (result == 0 ) {
                dataList.get(position).setUseful(true);
                setPingTime(ttime, position);
            } else {
                dataList.get(position).setUseful(false);
                setPingTime(ttime, position);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // These run even after an exception, so neither the timer thread nor the ping process
            // outlives this call.
            if (timer != null) {
                timer.cancel();
            }
            if (process != null) {
                process.destroy();
            }
        }


    }

    /**
     * For usable servers the shown time is ftime integer-divided by 3, e.g. 12 becomes "4";
     * otherwise it is "", which getFastest(List) skips. timeList keeps the raw ftime.
     */
    private void setPingTime(int ftime, int position){
        if (dataList.get(position).isUseful()) {
            dataList.get(position).setTime(String.valueOf(ftime/3));
        } else {
            dataList.get(position).setTime("");
        }
        timeList.put(position, ftime);
    }

    /**
     * Variant that stops the given timer and stores the shared tick counter instead of a parsed
     * time.
     */
    private void setPingTime(Timer timer, int position){
        timer.cancel();
        if (dataList.get(position).isUseful()) {
            dataList.get(position).setTime(String.valueOf(time));
        } else {
            dataList.get(position).setTime("");
        }
        timeList.put(position, time);
    }


    /**
     * Tracks the minimum time among recommended positions in fastest and fastestPosition: position
     * 0 seeds it from the time argument, and later positions compare against timeList. When given
     * the last position, it saves and broadcasts the list the same way savePingResult does,
     * falling back to fastestPosition.
     */
    private void getFastest(int position, int time) {
        if(recommendList!=null && recommendList.size()>0 && recommendList.contains(dataList.get(position))){
            if (position == 0) {
                fastest = time;
            }else {
                if (fastest > timeList.get(position)) {
                    fastest = timeList.get(position);
                    fastestPosition = position;
                }
            }
        }

        if (position == dataList.size() - 1) {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < dataList.size(); i++) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("title", dataList.get(i).getTitle());
                    jsonObject.put("server", dataList.get(i).getServer());
                    jsonObject.put("port", dataList.get(i).getPort());
                    jsonObject.put("password", dataList.get(i).getPassword());
                    jsonObject.put("time", dataList.get(i).getTime());
                    jsonArray.put(jsonObject);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
            SharedPreferences sharedPreferences = getSharedPreferences("Link", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("link", jsonArray.toString());
            String fastest = "";
            Link link = MyUtil.getSelectedLink(this);
            if(link!=null){
                editor.putString("fastest", link.getTitle());
                fastest = link.getTitle();
            }else{
                editor.putString("fastest", dataList.get(fastestPosition).getTitle());
                fastest = dataList.get(fastestPosition).getTitle();
                MyUtil.saveDefaultLink(this, dataList.get(fastestPosition));
            }
            editor.commit();
            if(!TextUtils.isEmpty(filter)){
                Intent intent = new Intent();
                intent.setAction(filter);
                intent.putExtra("fastest", fastest);
                sendBroadcast(intent);
            }
        }

    }

    /**
     * Returns the Link with the smallest numeric time, skipping null or empty times; -1 marks
     * "none yet" and ties keep the earlier entry. For times "", "40", "12", "12" it returns index
     * 2; with a null list or no timed entry it returns null.
     */
    Link getFastest(List<Link> dataList){
        if(dataList==null){
            return null;
        }
        int len = dataList.size();
        float min = -1;
        int id = -1;
        for(int i=0;i<len;i++){
            String str = dataList.get(i).getTime();
            if(str!=null && !str.equals("")){
                float t = Float.parseFloat(str);
                if(min==-1 || t<min){
                    min = t;
                    id = i;
                }

            }
        }
        if(id!=-1){
            return dataList.get(id);
        }else{
            return null;
        }
    }

    /**
     * Ping threads of the current batch; cleared before each new batch starts.
     */
    List<Thread> joinThreads = new ArrayList<>();
    void waitForAllThreads(){
        // Joining on its own thread keeps the caller from blocking while pings run up to their
        // 2-second wait.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Joining in list order still waits for all, since join on an already finished
                    // thread returns at once.
                    for(int i=0;i<joinThreads.size();i++){
                        joinThreads.get(i).join();
                    }
                }catch (Exception e){

                }
                Log.i("tagssssss", "all thread done!!");
                // the recommended servers sit at the end of dataList
                recommendList = dataList.subList(dataList.size() - recommendList.size(), dataList.size());
                Link fastServer = getFastest(recommendList);
                if(fastServer!=null) {
                    Util.Log("tagssssss", fastServer.getTitle() + " " + fastServer.getTime());
                }
                // Called even when fastServer is null, so the list is still stored and the
                // broadcast still goes out.
                savePingResult(fastServer);




            }
        }).start();
    }

    /**
     * Writes every link, with title, server, port, password and time, as a JSON array under "link"
     * in the "Link" preferences.
     */
    void savePingResult(Link fastServer){
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < dataList.size(); i++) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("title", dataList.get(i).getTitle());
                jsonObject.put("server", dataList.get(i).getServer());
                jsonObject.put("port", dataList.get(i).getPort());
                jsonObject.put("password", dataList.get(i).getPassword());
                jsonObject.put("time", dataList.get(i).getTime());
                jsonArray.put(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        SharedPreferences sharedPreferences = getSharedPreferences("Link", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("link", jsonArray.toString());
        String fastest = "";
        // A link the user already selected wins over the measured one; only without one is
        // fastServer saved as the default link.
        Link link = MyUtil.getSelectedLink(this);
        if (link != null) {
            editor.putString("fastest", link.getTitle());
            fastest =link.getTitle();
        } else {
            // With neither a selected link nor a timed server, the "fastest" key is left unchanged
            // and the broadcast carries an empty string.
            if(fastServer!=null) {
                editor.putString("fastest", fastServer.getTitle());
                fastest = fastServer.getTitle();
                MyUtil.saveDefaultLink(this, fastServer);
            }
        }
        // commit writes synchronously, so the stored values are in place before the broadcast is
        // sent.
        editor.commit();
        if (!TextUtils.isEmpty(filter)) {
            Intent intent = new Intent();
            intent.setAction(filter);
            intent.putExtra("fastest", fastest);
            sendBroadcast(intent);
        }
    }

    /**
     * Requests the server list, sending device info, uid and session id as form fields; info and
     * uid go through Util.encode with keys built from the session data and are then URL-encoded.
     */
    void getRemoteServers() {
        final Context context = Config.getInstance().context;
        final String url = "https://app.vpnservice.example/ty/api/server?from=web&os=android&";
        try {
            final JSONObject jsonObject = MyUtil.getDeviceInfo(context);
            Util.Log("url tag", "http url:" + jsonObject.toString());
            final String sessionid = MyUtil.getSessionid(context);
            final String uid = MyUtil.genUid(jsonObject);
            final String key = Util.encode(uid, sessionid);
            String content = "&info=" + URLEncoder.encode(Util.encode(key, jsonObject.toString()), "UTF-8");
            content += "&uid=" + URLEncoder.encode(Util.encode(sessionid, uid), "UTF-8");
            content += "&sessionid=" + sessionid;
            Util.Log("url tag", "http url:" + url);
            final MyOKHttp myOKHttp = MyOKHttp.getInstance(context);
            myOKHttp.post(url, content, new OKHttpCallBack<String>() {
                @Override
                public void onSuccess(String result) {
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject resultObject = new JSONObject(result);
                            if (resultObject != null) {
                                // Only status "ok" carries servers in "resp"; any other status
                                // just logs its title and sends no broadcast.
                                if (resultObject.getString("status").equals("ok")) {
                                    String resp = resultObject.getString("resp");
                                    // The raw response is saved first and then read back through
                                    // MyUtil.readJsonServers, which supplies the "default" and
                                    // "others" arrays.
                                    MyUtil.saveRawServers(context, resp);
                                    JSONObject jsonObject = MyUtil.readJsonServers(context);
                                    if (jsonObject != null) {
                                        recommendList = JSON.parseArray(jsonObject.getJSONArray("default").toString(), Link.class);
                                        List<Link> otherList = JSON.parseArray(jsonObject.getJSONArray("others").toString(), Link.class);
                                        // Defaults are appended after the others, the order
                                        // waitForAllThreads relies on to slice them back out.
                                        otherList.addAll(recommendList);
                                        dataList = otherList;
                                        joinThreads.clear();
                                        for (int i = 0; i < dataList.size(); i++) {
                                            final int id = i;
                                            try {
                                                final Thread thread = new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        pingData(id, dataList.get(id).getServer());
                                                    }
                                                });
                                                joinThreads.add(thread);
                                                thread.start();
                                                Log.i("tagddd", "start ping " + id);
                                            } catch (Exception e) {
                                            }
                                        }
                                        waitForAllThreads();
                                    }
                                } else {
                                    String title = resultObject.getString("title");
                                    Log.i("error", "title:" + title);
                                }
                            }
                        } catch (Exception e) {
                            // Parse errors go to onFailure, so the listener still gets a broadcast
                            // with an empty "fastest".
                            onFailure(e.toString());
                        }


                    }
                }

                @Override
                public void onFailure(String msg) {
                    // An empty "fastest" extra tells the receiver that no server list was
                    // obtained.
                    if (!TextUtils.isEmpty(filter)) {
                        Intent intent = new Intent();
                        intent.setAction(filter);
                        intent.putExtra("fastest", "");
                        sendBroadcast(intent);
                    }

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
