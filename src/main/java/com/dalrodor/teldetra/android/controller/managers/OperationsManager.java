package com.dalrodor.teldetra.android.controller.managers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Manager for over all operations, keeps the list of currently running operations
 * and the time difference between server and current device time
 *
 */
public class OperationsManager {
	private static OperationsManager operationManager;
	/**
	 * Created only in getInstance, so the list exists once any instance does; duplicates are kept
	 * and remove drops one occurrence.
	 */
	static List<Class<?>> activeOperations;
	public static String serverDate = "";
	public long timeDifferentFromServer = 0;

	/**
	 * return instance of OperationsManager
	 */
	public static OperationsManager getInstance(){
		if(operationManager == null){
			operationManager = new  OperationsManager();
			activeOperations = new ArrayList<Class<?>>();
		}
		return operationManager;
	}

	/**
	 * get list of active operations
	 */
	public List<Class<?>> getActiveOperations(){
		return activeOperations;
	}
	
	/**
	 * add active operation to list of current operations
	 * @param activeOperation
	 */
	public void addToActiveOperations(Class<?> activeOperation){
		activeOperations.add(activeOperation);
	}
	
	/**
	 * remove active operation from current running list of operation
	 * @param activeOperation
	 */
	public void removeFromActiveOperation(Class<?> activeOperation){
		activeOperations.remove(activeOperation);
	}
	
	/**
	 * set time different from server
	 * @param dateServer
	 */
	public void setTimeDifferentFromServer(Date dateServer)
	{
		if(dateServer != null)
			timeDifferentFromServer = (dateServer.getTime() - Calendar.getInstance().getTime().getTime());
	}
	
	/**
	 * get current device time adjusted by the difference from server time
	 */
	public Calendar getCurrentTimeAccurateWithServer(){
		// Differences under an hour, and all negative ones, are added in milliseconds; larger ones
		// in whole minutes, dropping the seconds. Example: 90 s gives 90000 ms; 2 h 30 s gives 120
		// minutes.
		float diff = (float)timeDifferentFromServer / (60*1000);
		Calendar calendar = Calendar.getInstance();
		if(diff < 60){
			calendar.add(Calendar.MILLISECOND, (int)timeDifferentFromServer);
		}else
			calendar.add(Calendar.MINUTE, (int)diff);
		return calendar;
	}
}
