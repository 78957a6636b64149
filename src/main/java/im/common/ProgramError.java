package im.common;

/**
 * An error in the program itself, or a checked exception carried on unchecked.
 */
public class ProgramError
	extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public static ProgramError withMessage(String format, Object... args)
	{
		// With no arguments the format is used as it is, so a lone '%' does not throw.
		return new ProgramError(args.length == 0 ? format : String.format(format, args), null);
	}

	public static ProgramError insteadOf(Throwable cause)
	{
		// An existing ProgramError is returned itself, not wrapped again.
		if(cause instanceof ProgramError)
			return (ProgramError)cause;
		return new ProgramError(cause.toString(), cause);
	}

	private ProgramError(String message, Throwable cause)
	{
		super(message, cause);
	}
}
