/*
 * Entity loader for the sharing library that reports every entity as loadable but does nothing
 * when asked to load one.
 */
package com.ixdatia.customer;

import android.app.Activity;
import android.content.Context;

import com.socialize.entity.Entity;
import com.socialize.ui.SocializeEntityLoader;

public class AncEntityLoader implements SocializeEntityLoader {

	@Override
	public boolean canLoad(Context context, Entity entity) {
		return true;
	}

	@Override
	public void loadEntity(Activity activity, Entity entity) {

			
	}

}
