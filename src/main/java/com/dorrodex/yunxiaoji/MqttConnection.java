/*
 * Wraps a single Eclipse Paho MqttClient that listens on one topic for push notices and starts a
 * sync when one arrives. connect builds the client once, with file persistence and a callback, and
 * then connects and subscribes on a background thread. A lost connection starts a loop that
 * retries every 2 s until the client connects or disconnect clears it. setTopic supplies the topic
 * that each subscribe call reads.
 */
package com.dorrodex.yunxiaoji;

import android.content.Context;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttClient;

import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

public class MqttConnection {
    public static final int PUSH_FLAG=1;
    private static MqttConnection instance;
    private MqttClient mqttClient;
    /**
     * Set when a connect thread starts and cleared on connect failure or on disconnect. While it
     * is set, a new connect call only updates the stored credentials.
     */
    private boolean connecting;
    private String topic;
    private String userName;
    private String password;
    /**
     * A message with this id does not trigger a sync.
     */
    private long lastMessageId;
    /**
     * The instance is created lazily on first call and reused afterwards.
     */
    public static MqttConnection getInstance(){
        if(instance==null)
            instance=new MqttConnection();
        return instance;
    }
    /**
     * Re-reads mqttClient on every pass, so disconnect ending with null stops the loop. Each
     * attempt waits 2 s first, swallows any failure and retries, and uses the latest stored
     * credentials.
     */
    private void reconnectLoop(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (MqttClient client=mqttClient; client!=null && !client.isConnected(); client=mqttClient){
                    try{
                        Thread.sleep(2000);
                        Log.d("dev","reconnect");
                        MqttConnectOptions connectOptions=new MqttConnectOptions();
                        connectOptions.setCleanSession(true);
                        connectOptions.setHttpsHostnameVerificationEnabled(true);
                        connectOptions.setUserName(userName);
                        char[] passwordText=new char[password.length()];
                        password.getChars(0,password.length(),passwordText,0);
                        connectOptions.setPassword(passwordText);
                        client.connect(connectOptions);
                        client.subscribe(topic);
                    }catch (Exception e){

                    }
                }
            }
        }).start();
    }
    public void connect(final Context context, final String serverUri, final String clientId, String user, String pass){
        userName=user;
        password=pass;
        // A repeated call still updates the credentials above, which the reconnect loop picks up.
        if(connecting)
            return;
        if(mqttClient==null){
            try{
                // Paho state files are stored in the app-private "mqtt" directory.
                MqttDefaultFilePersistence persistence= new MqttDefaultFilePersistence(context.getDir("mqtt",Context.MODE_PRIVATE).getAbsolutePath());
                mqttClient=new MqttClient(serverUri,clientId,persistence);
                mqttClient.setCallback(new MqttCallback() {
                    // Starts reconnecting only while a client still exists, so a deliberate
                    // disconnect, which clears the callback and nulls the field, does not start
                    // the loop.
                    @Override
                    public void connectionLost(Throwable cause) {
                        Log.d("dev","connectionLost");
                        if(mqttClient!=null)
                            reconnectLoop();
                    }

                    // The payload needs at least 6 bytes, and extra bytes are ignored. Example:
                    // bytes 00 00 01 02 00 01 give messageId 258 and flag 1, so a sync starts
                    // unless lastMessageId is 258.
                    @Override
                    public void messageArrived(String topic, MqttMessage msg) throws Exception {
                        byte[] data=msg.getPayload();
                        // 前4字节为消息id，后2字节为标志位
                        if(data!=null && data.length> 5){
                            long messageId=0xFF&data[0];
                            // The mask keeps the big-endian 32-bit id unsigned within the long.
                            messageId=0xFFFFFFFFL&((messageId<<24)|((0xFF&data[1])<<16)|((0xFF&data[2])<<8)|(0xFF&data[3]));

                            int flag=(0xFF&data[4])<<8;
                            flag&=0xFFFF;
                            flag=0xFFFF&(flag|(0xFF&data[5]));
                            Log.d("dev", String.format("messageArrived:%d,%d",messageId,flag));
                            if(messageId!=lastMessageId && flag==PUSH_FLAG){
                                SyncManager.startSync(true);
                            }
                        }
                    }

                    @Override
                    public void deliveryComplete(IMqttDeliveryToken token) {

                    }
                });

            }
            catch(Exception ce){
                return;
            }
        }
        connecting=true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    MqttClient client=mqttClient;
                    MqttConnectOptions connectOptions=new MqttConnectOptions();
                    connectOptions.setCleanSession(true);
                    connectOptions.setHttpsHostnameVerificationEnabled(true);
                    connectOptions.setUserName(user);
                    char[] passwordText=new char[pass.length()];
                    pass.getChars(0,pass.length(),passwordText,0);
                    connectOptions.setPassword(passwordText);
                    client.connect(connectOptions);
                    client.subscribe(MqttConnection.this.topic);
                }
                catch(Exception ce){
                    if(mqttClient!=null)
                        disconnect();
                    connecting=false;
                }
            }
        }).start();
    }
    /**
     * The callback is cleared first so the disconnect does not trigger connectionLost and the
     * reconnect loop. Failures in each step are ignored so that close and clearing the field still
     * run.
     */
    public void disconnect(){

        if(mqttClient!=null) {
            try {
                mqttClient.setCallback(null);
                mqttClient.disconnect();
            }
            catch(Exception e){

            }
            try {
                mqttClient.close();
            }
            catch(Exception e){

            }
            mqttClient=null;
        }
        connecting=false;
    }

    public void setTopic(String topic) {
        // The stored topic carries a fixed prefix in front of the given value.
        this.topic="YXJ"+topic;
    }
    public void setLastMessageId(long msgId){
        lastMessageId=msgId;
    }
}
