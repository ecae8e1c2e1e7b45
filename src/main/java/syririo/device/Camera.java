/*
 * Immutable holder that pairs a device name with one channel number and that channel's display
 * name, all set once in the constructor and read back through getters.
 */
package syririo.device;

public class Camera
{
   private String deviceName;
   private int channel;
   private String chanelName;
   
    public Camera(String deviceName, int chennel, String chennelName) {
       this.deviceName = deviceName;
       this.channel = chennel;
       this.chanelName = chennelName;
   }

    public String getName(){
        return deviceName;
    }
    
    public int getChannel(){
        return channel;
    }
    
    public String getChannelName(){
        return chanelName; 
    }

}
