/*
 * Builds a Task from a t_task record and runs it. CreateSomeTask maps typeTask 1 to 4 to a task
 * class, checks the license bit masks and, for meter polling, the meter count, then passes the
 * stop time, the logger and each parameter. RunTask loads the parameters, runs Execute in the
 * calling thread, then stores lastExec rounded down to the task period.
 */
package jaldeLia.tasks;

import jaldeLia.EnergoProTC65;
import jaldeLia.Utils;
import jaldeLia.db.DBTable;
import jaldeLia.db.t_meter;
import jaldeLia.db.t_task;
import jaldeLia.db.t_taskParam;
import jaldeLia.logger.LogLevel;
import jaldeLia.logger.Logger;

import java.util.Date;
import java.util.Vector;

/// Класс кумулирует методы запуска задачи
public abstract class TaskRunner
{
	// Создаем всё в одном методе
	public static final Task CreateSomeTask(t_task task, Vector task_params, Logger parentLogger)
	{
		Task t = null;

		switch (task.typeTask)
		{
			case 1: // опрос счетчиков
			{
				// Both bits of the mask must be set, and one bit alone is refused. The other cases
				// follow the same rule.
				if ((EnergoProTC65.LicenseType & 0x22) == 0x22)
				{
					// Counts every t_meter record. A count equal to LicenseMCount is still
					// allowed, and a larger one leaves t null.
					int mcount = DBTable.ReadToVector(new t_meter(),"",null).size();
					if (EnergoProTC65.LicenseMCount < mcount)
					{
						parentLogger.ToLog("WARNING: meter count in database out of limit(" + EnergoProTC65.LicenseMCount + ")!", LogLevel.WARNING );
						break;
					}

					t = new MeterRequest();
					break;
				}
				parentLogger.ToLog("WARNING: license are not allowed to use meter request!", LogLevel.WARNING );
				break;
			}
			case 2:
			{
				if ((EnergoProTC65.LicenseType & 0x44) == 0x44)
				{
					t = new Maket();
					break;
				}
				parentLogger.ToLog("WARNING: license are not allowed to use maket!", LogLevel.WARNING );
				break;
			}
			case 3: // IEC-104
			{
				if ((EnergoProTC65.LicenseType & 0x88) == 0x88)
				{
					t = new Iec104();
					break;
				}
				parentLogger.ToLog("WARNING: license are not allowed to use IEC-104!", LogLevel.WARNING );
				break;
			}
			case 4: // direct
			{
				if ((EnergoProTC65.LicenseType & 0x11) == 0x11)
				{
					t = new DirectPort();
					break;
				}
				parentLogger.ToLog("WARNING: license are not allowed to use direct port!", LogLevel.WARNING );
				break;
			}
		}

		if( t != null )
		{
			t.setTaskStopTime( task.stopTime );
			t.setLogger( parentLogger );

			t_taskParam taskParam = null;
			// Each record goes through setParam before setParams stores the whole vector, so
			// setParam has to ignore names it does not know.
			for (int i = 0; i < task_params.size(); i++)
			{
				taskParam = (t_taskParam)task_params.elementAt(i);
				t.setParam(taskParam.nameParam, taskParam.valParam);
			}

			t.setParams( task_params );
		}

		return t;
	}

	/**
	 * Запуск задачи
	 * @param db_t t_task
	 * @param logger Logger
	 */
	public static void RunTask(t_task db_t, Logger logger) throws InterruptedException
	{
		long taskStart = Utils.Now();

		Vector task_params = DBTable.ReadToVector(new t_taskParam(), "idTask = "+db_t.idTask, null);
		Task realTask = CreateSomeTask(db_t, task_params, logger);
		if (realTask != null)
		{
			try
			{
				// Calls Execute directly rather than run(), and logs only getMessage of a failure.
				// lastExec is updated afterwards even when Execute threw.
				realTask.Execute( realTask.getTaskStopTime() );
			}
			catch (Exception e)
			{
				logger.ToLog("Task execute error! - "+e.getMessage(), LogLevel.ERROR );
			}

			// Rounds down to a multiple of period. For example, a taskStart of 7300000 with a
			// period of 3600000 gives 7200000. A zero period throws ArithmeticException.
			db_t.lastExec = new Date(taskStart-taskStart%((long)db_t.period)); // Округляем до периода таймера задач
			// Rereads the stored record and changes only lastExec, so the startTime and stopTime
			// that TimeToRun may have set on db_t in memory are not written.
			t_task tempTask = new t_task();
			DBTable.readRecord(db_t.RecId, tempTask);
			tempTask.lastExec = db_t.lastExec;
			DBTable.setRecord("t_task",db_t.RecId,tempTask); // Обновляем время последней задачи
		}
	}
}
