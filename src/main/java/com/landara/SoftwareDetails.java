/*
 * Shows the about screen, and tapping its text opens a web page through an ACTION_VIEW intent.
 */
package com.landara;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class SoftwareDetails extends Activity{
	TextView tv_SoftwareDetails;
	
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.software_details);
	        
	        tv_SoftwareDetails=(TextView)findViewById(R.id.tv_about_qianyun);
	        tv_SoftwareDetails.setOnClickListener(new View.OnClickListener(){
	        	
	        	public void onClick(View v){
	        		
	        		try {
	        			Uri uri = Uri.parse("http://www.vendor.example");
	        			Intent it = new Intent(Intent.ACTION_VIEW,uri);
	        			startActivity(it);
	        		}catch (Exception e) {
	                    // Reached when startActivity throws, for example when no app can handle
	                    // the intent; CloudSocket.CheckNetwork is then called with this activity.
	                    CloudSocket.CheckNetwork(SoftwareDetails.this);
	                }
	        		
	        	}
	        });
	 }
}
