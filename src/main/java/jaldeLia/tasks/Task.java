/*
 * Base class for scheduled jobs. A job runs either on a thread through run() or by a direct call
 * to Execute, and each subclass supplies Execute and setParam. An instance holds its logger, its
 * parameter records and a stop time, and getTaskStopTime puts a limit counted from now in place of
 * that stop time whenever the shared lifeTime is set. The static TimeToRun decides from a t_task
 * record whether a job is due, and ChangeSim switches the SIM over an AT command channel.
 */
package jaldeLia.tasks;

import zalleRia.ATCommand;
import zalleRia.ATUtils;

import jaldeLia.Utils;
import jaldeLia.db.t_task;
import jaldeLia.db.t_taskParam;
import jaldeLia.logger.LogLevel;
import jaldeLia.logger.Logger;

import java.util.Date;
import java.util.Vector;

public abstract class Task implements Runnable
{	
	public int taskLevel = 0; ///< Уровень задачи

	/**
	 * Shared by every task. When it is nonzero, getTaskStopTime ignores taskStopTime and counts a
	 * limit in minutes from the current time.
	 */
	public static int lifeTime = 0;

	protected Logger logger; ///< Логгер задачи
	private Vector params = null;

	private Date taskStopTime; ///< Время принудительного завершения задачи

	/**
	 * Задает логгер задачи.
	 * @param logger
	 */
	public void setLogger(Logger logger)
	{this.logger = logger;}

	protected Logger getLogger()
	{return logger;}

	protected void setParams( Vector params)
	{
		this.params = params;
	}
	public abstract void setParam(String ParamName, String Val);

	protected Vector getParams()
	{return params;}

	/**
	 * Linear search that returns the valParam of the first record whose nameParam matches, or null
	 * when none matches. setParams must have been called first, since params starts as null.
	 */
	protected String GetParam(String key)
	{
		String result = null;
		t_taskParam param = null;
		for (int i = 0; i < params.size(); i++)
		{
			param = (t_taskParam)params.elementAt(i);
			if (param.nameParam.compareTo(key) == 0)
			{
				result = param.valParam;
				break;
			}
		}
		return result;
	}

	public void setTaskStopTime(Date taskStopTimeTask)
	{this.taskStopTime = taskStopTimeTask;}
	public Date getTaskStopTime()
	{
		// The limit is now plus lifeTime minutes, passed through Utils.trimDate, and it is logged
		// each time it is computed.
		if( lifeTime != 0 )
		{
			Date stopTime = new Date( Utils.trimDate(Utils.addMinutes( Utils.Now(), lifeTime) ) );
			logger.ToLog( "Attention! Task life limit - " + lifeTime + " min."+
									 "Stop time is " + Utils.DateToStr( stopTime.getTime() ), LogLevel.MSG );
			return stopTime;
		}
		else
		{
			return taskStopTime;
		}
	}

	/**
	 * Конструктор задачи по умолчанию
	 */
	public Task() {}

	/**
	 * Параметризованный конструктор задачи
	 * @param l Logger - логгер задачи
	 */
	public Task(Logger l)
	{
		logger = l;
	}

	/**
	 * Catches every exception from Execute, so a thread started on this task ends with a log entry
	 * rather than an uncaught exception.
	 */
	public void run()
	{
		try
		{
			Execute( getTaskStopTime() );
		}
		catch (Exception e)
		{
			logger.ToLog("Critical error! - " + e.toString(), LogLevel.ERROR );
			e.printStackTrace();
		}
	}

	public abstract int Execute( Date stopTime ) throws Exception;

	public static final boolean TimeToRun(t_task task, Vector otherTasks)
	{
		long now = Utils.Now();
		long now_time = Utils.trimDate(now);
		int period = task.period;
		long last = task.lastExec.getTime();

		// State 1 runs once period milliseconds have passed since lastExec and now_time lies
		// inclusively between startTime and stopTime.
		if (task.stateTask == 1 && (last + period <= now) &&
							  (now_time >= task.startTime.getTime()) &&
							  (now_time <= task.stopTime.getTime()))
		{
			return true;
		}

		// State 2 checks only the lower bound. Its window is then recomputed from the other tasks
		// and written into this task object.
		if ((task.stateTask == 2) &&
				(now_time>=task.startTime.getTime()) &&
				(last + period <= now))
		{
			long[] dts = GetDefaultTaskDates( task.startTime.getTime(), otherTasks );
			task.startTime = new Date( dts[0] );
			task.stopTime  = new Date( dts[1] );
			return true;
		}
		return false;
	}

	private static long[] GetDefaultTaskDates( long startTime, Vector tasks )
	{
		long dtStop = 86399999; // (DefaultStop) - "end of day"
		long dtStart = startTime;
		boolean find = false;
		// Only active tasks count. A task whose start lies strictly between dtStart and dtStop
		// narrows dtStop to that start and moves dtStart to that task's stop, so the order of the
		// vector affects the result.
		for (int i = 0; i < tasks.size(); i++)
		{
			t_task t = (t_task)tasks.elementAt(i);
			if( t.stateTask == 1 ) // Нам подходят только настройки активных задач
			{
				if (( t.startTime.getTime() < dtStop ) &&
					( t.startTime.getTime() > dtStart ))
				{
					dtStop = t.startTime.getTime();
					dtStart = t.stopTime.getTime();
					find = true;
				}
			}
		}

		// With no match the window is {0, 86399999}, the first to the last millisecond of a
		// 24-hour span.
		if (!find)
			dtStart = 0; // (DefaultStar) - "begin of day"

		return new long[] {dtStart, dtStop};
	}

	/**
	 * Returns true only if SelectSIM does not throw. The AT channel is released in finally, and
	 * errors from the release are ignored.
	 */
	protected boolean ChangeSim(byte simNum)
	{
		boolean result = false;
		ATCommand AT = null;
		try
		{
			AT = new ATCommand(false);
			ATUtils.SelectSIM(simNum, AT, getLogger());
			result = true;
		}
		catch (Exception e)
		{;}
		finally
		{
			if (AT != null)
			{
				try
				{
					AT.release();
					AT = null;
				}
				catch (Exception efinal)
				{;}
			}
		}
		return result;
	}
}
