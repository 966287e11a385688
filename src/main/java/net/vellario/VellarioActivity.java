/*
 * Base Unity activity that keeps the screen on and stores itself as a static main context. It also
 * exposes methods that Unity calls. getHashKey sends a Base64 SHA-1 of the signing certificate to
 * SceneMain.SetHashKey. registerGCM hands a sender ID to UnityGCMIntentService. checkRooting
 * reports "true" or "false" to SystemManager.CheckRooting, depending on whether starting "su"
 * succeeds. Results reach Unity through UnitySendMessage rather than return values, so the Unity
 * side must have those objects and methods.
 */
package net.vellario;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.vellario.unity.UnityGCMIntentService;

public class VellarioActivity extends UnityPlayerActivity
{
	public static String TAG = "net.vellario";

	private String mHashKey;
	private NotificationManager mNotificationManager;
	// Identifier for the notification.
	public static int NOTIFICATION_ID = 1;

	/**
	 * Null until the first onCreate; each later onCreate overwrites it with the newest instance.
	 */
	private static Context mMainContext;
	public static Context GetMainContext()
	{
		return mMainContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mMainContext = this;

		// 잠금 방지
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	public void getHashKey()
	{
		Context context = getApplicationContext();    
	    final PackageManager pm = context.getPackageManager();
	    
	    String packageName = context.getPackageName();
		try 
		{
		    PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
		    // Only the first signing certificate is hashed.
		    Signature certSignature = packageInfo.signatures[0];
		    MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(certSignature.toByteArray());
			// SHA-1 yields 20 bytes, which Base64 turns into 28 characters; Base64.DEFAULT also
			// appends a newline, which is sent to Unity as part of the string.
			mHashKey = Base64.encodeToString(md.digest(), Base64.DEFAULT);
			UnityPlayer.UnitySendMessage("SceneMain", "SetHashKey", mHashKey);
		}
		catch (PackageManager.NameNotFoundException e) 
		{
			// On either failure nothing is sent, so Unity never receives SetHashKey.
			e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e) 
		{
			e.printStackTrace();
		}
	}
	
	public void registerGCM(String gcmSenderID)
	{
		Intent intent = new Intent(this, UnityGCMIntentService.class);
		// The key matches the one that UnityGCMIntentService.onHandleIntent reads back.
		intent.putExtra(UnityGCMIntentService.GCM_SENDER_ID, gcmSenderID);
		startService(intent);
	}
	
	public void checkRooting()
	{	  
		// 여러가지 검사 방법 중 하나
		if(checkExecCmd())
		  UnityPlayer.UnitySendMessage("SystemManager", "CheckRooting", "true");
	    else 
          UnityPlayer.UnitySendMessage("SystemManager", "CheckRooting", "false");
	}
	
	// Check Rooting...
	private boolean rootCheck()
	{    
	    boolean rooted = false; 
	    // Returns true as soon as the first listed path exists.
	    String[] paths = { "/sbin/su","/system/su","/system/sbin/su", "/system/xbin/su", "/data/data/com.noshufou.android.su", "/system/app/Superuser.apk"};

	    for(int i=0; i<paths.length; i++) 
        { 
	        if(new File(paths[i]).exists())
	        { 
	            rooted = true;
                break;
	        }
	    }
	    
	    return rooted;
	}
	
	// Check Rooting...
	private boolean checkFile()
    {
        boolean rooted = false; 
        String[] paths = { "/system/bin/.ext","/system/xbin/.ext"};

        for(int i=0; i<paths.length; i++) 
        {
            if(new File(paths[i]).exists())
            { 
                rooted = true;
                break;
            }
        }
        
        return rooted;
    }    
    
    // Check Rooting...
    private boolean checkExecCmd()
    {
        boolean rooted = false; 

        try 
        {
        	 // Any exception, such as an IOException when su cannot be found, counts as not
        	 // rooted. A process that starts at all counts as rooted, and is stopped at once.
        	 Runtime.getRuntime().exec("su").destroy();
             rooted = true;
           }
		catch (Exception e)
		{
		 rooted = false;
		}  
		
        return rooted;
    }
	
	
}
