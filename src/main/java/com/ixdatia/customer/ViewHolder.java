/*
 * Holds a row's text1 TextView so it is looked up only once.
 */
package com.ixdatia.customer;

import android.view.View;
import android.widget.TextView;

public class ViewHolder 
{
	public TextView text;
	public ViewHolder(View base) {
		  text = (TextView)base.findViewById(R.id.text1);
		}
}
