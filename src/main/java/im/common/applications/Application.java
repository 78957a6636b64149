package im.common.applications;

import im.common.Result;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A command-line program: its @Optional fields are filled from the arguments, then it runs.
 */
public abstract class Application
{
	/**
	 * Fills each @Optional field from "--flag value" or its default; an unknown flag or a bad
	 * number prints the flags and exits. A failed result prints its message and exits non-zero.
	 */
	public static void start(Application application, String[] args)
	{
		// Keyed by flag in the order getFields returns, and the usage text lists the flags in that
		// order.
		Map<String, Field> fields = new LinkedHashMap<String, Field>();
		for(Field field : application.getClass().getFields())
		{
			Optional option = field.getAnnotation(Optional.class);
			if(option != null)
			{
				// Defaults are set first, so a flag that is not given keeps its default. A later
				// field with the same flag replaces the earlier one in the map.
				fields.put(option.flag(), field);
				set(application, field, option.defaultValue());
			}
		}
		// Arguments are read in pairs. A positional argument, an unknown flag, a flag with no
		// value, or a bad number stops with exit code 2.
		for(int index = 0; index < args.length; index += 2)
		{
			Field field = args[index].startsWith("--") ? fields.get(args[index].substring(2)) : null;
			if(field == null || index + 1 == args.length || !set(application, field, args[index + 1]))
			{
				System.err.println("Unable to use " + args[index] + "; the flags are:");
				for(Field each : fields.values())
				{
					Optional option = each.getAnnotation(Optional.class);
					System.err.println("  --" + option.flag() + "  " + option.description() + " (default \"" + option.defaultValue() + "\")");
				}
				System.exit(2);
			}
		}
		// The log is set up only after all flags are read.
		application.initializeLog();
		Result result = application.execute();
		if(result.failed())
		{
			System.err.println(result.errorMessage());
			// Exit codes: 2 for bad arguments, 1 for a failed result, 0 otherwise.
			System.exit(1);
		}
		System.exit(0);
	}

	private static boolean set(Application application, Field field, String value)
	{
		try
		{
			// Only int fields are parsed; every other field gets the text as it is.
			if(field.getType() == int.class)
				field.setInt(application, Integer.parseInt(value));
			else
				field.set(application, value);
			return true;
		}
		catch(NumberFormatException theException)
		{
			return false;
		}
		catch(IllegalAccessException theException)
		{
			// A reflection failure is a program error, not a usage error.
			throw new IllegalStateException(theException);
		}
	}

	protected void initializeLog()
	{
	}

	public abstract Result execute();
}
