/*
 * Builds, from the device manager's stored devices, the static data behind two list adapters: a
 * group array of device names, a child table of per-channel display names and a flat list of
 * Camera objects. setAdapter must run before the getters return anything. It replaces all three
 * structures and both adapters. The adapters read the static arrays each time they are called, so
 * they show whatever the latest setAdapter built. The expandable adapter shows devices with their
 * channels beneath, while the flat adapter lists every channel across devices in load order.
 */
package com.example.ltvsdk;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import syririo.device.Camera;
import syririo.device.EyeDeviceInfo;
import syririo.device.EyeDeviceManager;

import java.util.ArrayList;
import java.util.LinkedList;

public class MyAdapter{      
	private static ExpandableListAdapter adapter;
	private static ListAdapter listAdapter;
	private static String[] group;
	private static String[][] child;  
	/**
	 * Every channel of every device in device-then-channel order; position i of the flat adapter
	 * maps to element i here.
	 */
	private static LinkedList<Camera> cameraList;  
	
	public MyAdapter(){
		
	}
	
	public static LinkedList<Camera> getCameraList(){
		return cameraList;
	}
	
	/**
	 * Returns channel display names in cameraList order, or null (not an empty array) when no list
	 * has been built or it holds no cameras.
	 */
	public static String[] getNameList(){
		String[] nameList=null;
		if(cameraList!=null&&cameraList.size()!=0){
			int size=cameraList.size();
			nameList=new String[size];
			
			for(int i=0;i<size;i++){
				Camera camera=cameraList.get(i);
				nameList[i]=camera.getChannelName();
			}
		}
		return nameList;
	}
	
	/**
	 * Reloads the store and rebuilds everything; when the manager reports no devices only the two
	 * adapters become null, and group, child and cameraList keep their earlier contents.
	 */
	public static void setAdapter(Context context){  
		EyeDeviceManager mDevMgr = EyeDeviceManager.getInstance();
		// The assert only fires when assertions are enabled, and loadStoreAll below runs whether
		// or not the store was already loaded.
		assert(mDevMgr.isLoaded());
        mDevMgr.loadStoreAll();
        if(mDevMgr.size()!=0) {
        	cameraList=new LinkedList<Camera>();
        	
        	int size = mDevMgr.size();
        	child=new String[size][];
    	    group=new String[size];
    	    
    	    for(int i=0;i<size;i++){
    	    	EyeDeviceInfo mInfo = mDevMgr.getDeviceList().get(i);
    	    	group[i]=mInfo.getName();
        	    // split keeps empty pieces, so a name such as "A|B|" yields ["A","B",""], three
        	    // entries.
        	    String[] channelNames = split(mInfo.getChannelName(),"|");
        	    int chanTotal=mInfo.getChanTotal();
        	    
        	    child[i]=new String[chanTotal];
        	    // With ["A","B",""] and chanTotal 2, both slots take A and B because length 3
        	    // exceeds j+1; with chanTotal 3, slot 2 fails that test and gets the device name,
        	    // a dash, the fixed label and 3.
        	    for(int j = 0; j < chanTotal; j++) {
        	    	// channel names end with "|", so the split result carries a trailing empty entry
        	    	if(channelNames.length>j+1&&channelNames[j]!=null)child[i][j]=channelNames[j];
                   else child[i][j]=mInfo.getName()+"-"+"通道"+(j+1); 
        	    	
        	    	// Camera receives the device name, the zero-based channel index j and the
        	    	// display name chosen above.
        	    	Camera camera=new Camera(group[i], j, child[i][j]);
        	    	cameraList.add(camera);
        	    }
    	    }
    	    
    		// The anonymous adapter captures context and reads group and child on each call;
    		// observer registration does nothing, so lists holding it get no change notices and
    		// must be handed the adapter again after a rebuild.
    		adapter = new ExpandableListAdapter() {		
    			public void unregisterDataSetObserver(DataSetObserver observer) {
    			}
    			public void registerDataSetObserver(DataSetObserver observer) {		
    			}
    			public void onGroupExpanded(int groupPosition) {				
    			}
    			public void onGroupCollapsed(int groupPosition) {
    			}
    			public boolean isEmpty() {
    				return false;
    			}
    			public boolean isChildSelectable(int groupPosition, int childPosition) {
    				return true;
    			}
    			public boolean hasStableIds() {
    				return true;
    			}
    			@Override
    			public View getGroupView(int groupPosition, boolean isExpanded,
    					View convertView, ViewGroup parent) {
    				// A new TextView is made on every call; convertView is not reused.
    				TextView mTextView = new TextView(context);
    				mTextView.setText(group[groupPosition]);
    				mTextView.setPadding(60, 5, 0, 5);
    				mTextView.setTextSize(22);
    				return mTextView;  
    			}	
    			@Override
    			public long getGroupId(int groupPosition) {
    				return groupPosition;
    			}
    			@Override
    			public int getGroupCount() {					
    				return group.length;
    			}
    			@Override
    			public Object getGroup(int groupPosition) {
    				return group[groupPosition];
    			}	
    			@Override
    			public long getCombinedGroupId(long groupId) {				
    				return 0;
    			}	
    			@Override
    			public long getCombinedChildId(long groupId, long childId) {
    				return 0;
    			}	
    			@Override
    			public int getChildrenCount(int groupPosition) {				
    				return child[groupPosition].length;
    			}
    			@Override
    			public View getChildView(int groupPosition, int childPosition,
    					boolean isLastChild, View convertView, ViewGroup parent) {
    				TextView mTextView = new TextView(context);
    				mTextView.setText(child[groupPosition][childPosition]);
    				mTextView.setGravity(Gravity.CENTER);
    				mTextView.setTextSize(18);
    				return mTextView;	
    			}
    			@Override
    			public long getChildId(int groupPosition, int childPosition) {
    				return childPosition;
    			}
    			@Override
    			public Object getChild(int groupPosition, int childPosition) {
    				return child[groupPosition][childPosition];
    			}
    			@Override
    			public boolean areAllItemsEnabled() {				
    				return true;
    			}
    		};
    		// Flat adapter over cameraList; getItem and getView both give the channel display name
    		// at that position.
    		listAdapter=new BaseAdapter() {
    		    @Override  
				public int getCount() {  
					return cameraList.size();			
				}  
    		    @Override  
				public Object getItem(int position) {  
					return cameraList.get(position).getChannelName();
				}  
    		    @Override  
				public long getItemId(int position) {  
					return 0;
				}  
    		    @Override  
				public View getView(int position, View convertView,  
						ViewGroup parent) {  
					TextView mTextView = new TextView(context);
					mTextView.setText(cameraList.get(position).getChannelName());  
					mTextView.setPadding(60, 5, 0, 5);
					mTextView.setTextSize(22);
					return mTextView; 
				}  
			};
  
        }  else {
        	adapter=null;  
        	listAdapter=null;
        }  
	}  
	public static ExpandableListAdapter getExpandableListAdapter() {  
		return adapter;  
	}  
    public static ListAdapter getListAdapter(){
    	return listAdapter;
    }
    
    public static String[] groupInfo(){
    	return group;
    }
    
    public static String[][] childInfo(){
    	return child;
    }
    
    /**
     * Splits on div as a literal substring and keeps every empty piece, including a trailing one;
     * returns null if either argument is null, and input without div gives a one-element array
     * holding the whole string.
     */
    private static String[] split(String str, String div) {  
        if (str == null || div == null) {  
            return null;  
        }  
        ArrayList ret = new ArrayList();  
        int pos;  
        while (true) {  
            pos = str.indexOf(div);  
            if (pos == -1) {  
                ret.add(str);  
                break;  
            }  
            ret.add(str.substring(0, pos));  
            // Skips past the delimiter; after a final "|" str becomes "" and the next pass adds
            // that empty piece and stops.
            str = str.substring(pos + div.length());  
        }   
  
        return (String[]) (ret.toArray(new String[0]));  
    }  
	
}
