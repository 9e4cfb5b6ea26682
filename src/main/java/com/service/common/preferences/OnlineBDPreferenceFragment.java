/*
 * Hosts the online backup preferences in a fragment, inflating the XML before building
 * OnlineBDPreference, which looks up those entries.
 */
package com.service.common.preferences;

import android.os.Bundle;

import com.service.common.R;

public class OnlineBDPreferenceFragment extends PreferenceFragmentBase 
{
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.com_preferences_onlinebd);
        
        setPreferenceBase(new OnlineBDPreference(this));
    }    
}
