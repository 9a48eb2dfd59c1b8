package com.socialize.ui;

import android.app.Activity;
import android.content.Context;

import com.socialize.entity.Entity;

/** Stand-in for Socialize's SocializeEntityLoader: what an app answers when the share SDK would show one of its entities. */
public interface SocializeEntityLoader {
	boolean canLoad(Context context, Entity entity);

	void loadEntity(Activity activity, Entity entity);
}
