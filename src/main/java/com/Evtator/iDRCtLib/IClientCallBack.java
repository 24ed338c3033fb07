/*
 * Callback base class; onBtState does nothing unless overridden.
 */
package com.Evtator.iDRCtLib;

public abstract class IClientCallBack
{    
	public void onBtState(boolean isConnect){
		
	}
}
