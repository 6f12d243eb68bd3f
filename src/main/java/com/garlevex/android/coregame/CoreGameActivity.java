package com.garlevex.android.coregame;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

public class CoreGameActivity extends Activity
{	
	GameBase mGame;
	
	/**
	 * The cast only works if the manifest's application class is CoreGameApp or a subclass;
	 * otherwise it throws ClassCastException.
	 */
	CoreGameApp GetGameApplication() { return (CoreGameApp)getApplication();}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        try
        {
        	// Exceptions here are logged and swallowed, so the activity still opens and mGame
        	// keeps whatever was assigned before the failure.
        	mGame = GetGameApplication().GetGame();
        	mGame.StartGame(this);
        }
        catch(Exception e)
        {
			//don't crash
			Log.e("CoreGameActivity", "error in oncreate " + e.toString());
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	super.onCreateOptionsMenu(menu);
    	mGame.OnCreateOptionsMenu(menu);
    	return true;
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
    	//if the game handles a menu item, then consume the event
    	if(mGame.OnOptionsItemSelected(item)) { return true; }
    	
		return super.onOptionsItemSelected(item);
	}
	
    @Override 
    protected void onActivityResult(int request_code, int result_code, Intent data) 
    {
        // Results are dropped if no game has been set.
        if (mGame != null)
        {
        	mGame.onActivityResult(request_code, result_code, data);
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        return mGame.OnCreateDialog(id);
    }
    
    public void onBackPressed() 
    { 
    	//the back key is ignored
    } 
    
    @Override
    public void onDestroy()
    {    	
    	//game must clean up properly.  if game has
    	//already confirmed a full exit, the data will
    	//be gone, and the call will be ignored
    	mGame.OnDestroy();
    	// The process exit comes after super.onDestroy so the framework teardown finishes first.
    	super.onDestroy();
    	//a new instance will be created if the application is relaunched
    	System.exit(0);
    }
    
    @Override
    protected void onPause() 
    {
    	// The game pauses before the framework pause, mirroring onResume, which resumes the game
    	// last.
    	mGame.OnPause();
        super.onPause();
    }
    
    @Override
    protected void onResume() 
    {
    	Log.d(GameBase.TAG, "onResume");
        super.onResume();
        
        // The game resumes only after super.onResume has returned.
        mGame.OnResume();
    }
    
    @Override
    protected void onStop() 
    {
    	mGame.OnStop();
        super.onStop();
    }
    
}
