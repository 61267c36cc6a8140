package com.beldenix.ereader.loader;

import androidx.fragment.app.FragmentActivity;

public class FragmentLoader {
	
	/**
	 * Constructor
	 * @param Activity - usually a FragmentActivity
	 */
	public FragmentLoader(FragmentActivity Activity)
	{
		
	}
	

	public void load()
	{
	}
}
