package nl.quarara.esp.validators.impl;

import java.nio.charset.Charset;

import nl.quarara.vegas.input.Validator;

public class CharacterEncodingValidator implements Validator
{
	private Charset charset;

	public CharacterEncodingValidator(String encoding)
	{
		// An unknown or illegal encoding name throws here, at construction, not later in isValid.
		charset = Charset.forName(encoding);
	}

	// whether the value can be written in the encoding
	public boolean isValid(String value)
	{
		// Each call takes a new encoder, because a CharsetEncoder must not be shared between
		// threads.
		return charset.newEncoder().canEncode(value);
	}
}
