package device;

import android.util.Log;

/*
	Un logger
*/
public final class Logger {
	/*
		Datos del último llamador
		(shared, so each public method is synchronized from capture to use)
	*/
	static String fileName ;
	static String methodName ;
	static int lineNumber ;

	/*
		Formatea el logger.
	*/
	private static String formatMessage ( String message )
	{
		// Uses the caller data from the most recent capture.
		return  "[" + methodName + ":" + lineNumber + "] " + message ;
	}

	/*
		Imprime un mensaje de depuración
	*/
	public static synchronized void debug ( String message)	{
		captureCallerInfo ( new Throwable().getStackTrace() );
		// The caller's file name becomes the log tag.
		Log.d ( fileName, formatMessage ( message ) );
	}

	/*
		Imprime un error.
	*/
	public static synchronized void error ( String message)	{
		captureCallerInfo ( new Throwable().getStackTrace() );
		Log.e ( fileName, formatMessage ( message ) );
	}
	
	/* 
		Recupera las variables a partir del stacktrace 
	*/
	private static void captureCallerInfo ( StackTraceElement [ ] stackTrace )
	{
		// Index 0 is the public logging method and index 1 its direct caller. Calling through
		// another helper would record that helper instead.
		fileName = stackTrace[1].getFileName();
		methodName = stackTrace[1].getMethodName();
		lineNumber = stackTrace[1].getLineNumber();
	}

	/*
		Imprime un mensaje informativo.
	*/
	public static synchronized void info ( String message)	{
		captureCallerInfo ( new Throwable().getStackTrace() );
		Log.i ( fileName, formatMessage ( message ) );
	}

	/*
		Imprime un mensaje verboso.
	*/
	public static synchronized void verbose ( String message)	{
		captureCallerInfo ( new Throwable().getStackTrace() );
		Log.v ( fileName, formatMessage ( message ) );
	}

	/*
		Imprime un mensaje de peligro.
	*/
	public static synchronized void warn ( String message)	{
		captureCallerInfo ( new Throwable().getStackTrace() );
		Log.w ( fileName, formatMessage ( message ) );
	}
}
