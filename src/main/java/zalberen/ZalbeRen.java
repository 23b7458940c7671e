package zalberen;

/*
 * The instruction set for VM252.
 * Symbolic opcodes are not case-sensitive.
 *
 * Instruction Encoding (byte 0)
 * ==================
 *        Type     7 6 5 4 3 2 1 0 (bit positions)
 * LOAD   B        0 0 0 x x x x x
 * STORE  B        0 0 1 x x x x x
 * ADD    B        0 1 0 x x x x x
 * SUB    B        0 1 1 x x x x x
 * JUMP   B        1 0 0 x x x x x
 * JUMPZ  B        1 0 1 x x x x x
 * JUMPP  B        1 1 0 x x x x x
 * SET    C        1 1 1 0 x x x x
 * INPUT  A        1 1 1 1 0 0 0 0
 * OUTPUT A        1 1 1 1 0 1 0 0
 * NOOP   A        1 1 1 1 1 0 0 0
 * STOP   A        1 1 1 1 1 1 0 0
 *
 * Instruction Formats
 * ===================
 * Type A - one-byte instructions with no operand
 *    oooooo00
 *
 * Type B - two-byte instructions, where BYTE0 bits 4..0 followed by the 8 bits of BYTE1 form a 13-bit memory address
 *           |<-------- BYTE0 ------->|<-- BYTE1 -->|
 *    oooxxxxx xxxxxxxx
 * 
 * Type C - two-byte instructions, where BYTE0 bits 3..0 followed by the 8 bits of BYTE1 form a 12-bit signed literal
 *           |<-------- BYTE0 ------->|<-- BYTE1 -->|
 *    ooooxxxx xxxxxxxx
 *
 * Type D - two-byte data value
 * 
 */

public class ZalbeRen
{
        /* Packaging constants used for all machine specification-specific data structures */
	public static final int MEMORY_ADDRESS_SIZE_IN_BITS = 13; // an address can contain an arbitrary 13-bit pattern
	public static final int LITERAL_OPERAND_SIZE_IN_BITS = 12; // a literal can contain an arbitrary 12-bit pattern
	/**
	 * Must equal 1 << MEMORY_ADDRESS_SIZE_IN_BITS, 1 << 13 = 8192, so every 13-bit type B operand
	 * is an address.
	 */
	public static final int MEMORY_SIZE_IN_BYTES = 8192; // 2^^MEMORY_ADDRESS_SIZE_IN_BITS
        public static final int STORED_DATA_SIZE_IN_BITS = 16; // data stored at an address can contain an arbitrary 16-bit pattern
        public static final int STORED_DATA_SIZE_IN_BYTES = 2;
        
	public enum InstructionType {TYPEA, TYPEB, TYPEC, TYPED}; // Instruction type constants used for all machine specification-specific data structures
        
	// If an opcode constant is added, it must be added to the following support methods in ZalbeRen:
	// fabricateXXXInstruction - for construction of assembled instructions
	// instructionByte0ToOpcode - for extraction of the opcode field from the first instruction byte
	// opcodeToXXX - for mapping an opcode to its type, size and symbolic form
	// opcodeRequiresOperand
        // isValidMemoryAddress must return true on all valid virtual-machine addresses
        /* For each of the following "XXX_OPCODE" constants, the value is the opcode field as extracted by instructionByte0ToOpcode */
        public static final int LOAD_OPCODE = 0b000;
	public static final int STORE_OPCODE = 0b001;
	public static final int ADD_OPCODE = 0b010;
	public static final int SUBTRACT_OPCODE = 0b011;
	public static final int JUMP_OPCODE = 0b100;
	public static final int JUMP_ON_ZERO_OPCODE = 0b101;
	public static final int JUMP_ON_POSITIVE_OPCODE = 0b110;
	/**
	 * Four bits long, one bit longer than the type B opcodes, because SET's prefix 111 is shared
	 * by SET and the type A codes.
	 */
	public static final int SET_OPCODE = 0b1110;
	/**
	 * Type A opcodes are six bits; the two low bits of the byte are always zero, so 111100 << 2
	 * gives byte 0xF0.
	 */
	public static final int INPUT_OPCODE = 0b111100;
	public static final int OUTPUT_OPCODE = 0b111101;
	public static final int NO_OP_OPCODE = 0b111110;
	public static final int STOP_OPCODE = 0b111111;
	
	public static boolean isValidMemoryAddress (int theAddress)
	{
		// Must subsume all machine-specific requirements on allowable memory addresses
		return 0 <= theAddress && theAddress < MEMORY_SIZE_IN_BYTES;
	}
	
	public static byte fabricateTypeAInstruction (String theSymbolicOpcode)
	{
		// Supports assembly
		// Must map all opcodes supported by ZalbeRen to opcodes
		byte lOpcode;
		if (theSymbolicOpcode.equalsIgnoreCase("INPUT"))
		{
			// Type A opcodes sit in bits 7..2; any name not matched here falls through to STOP.
			lOpcode = (byte)(INPUT_OPCODE<<2);
		}
		else
		{
			if (theSymbolicOpcode.equalsIgnoreCase("OUTPUT"))
			{
				lOpcode = (byte)(OUTPUT_OPCODE<<2);
			}
			else
			{
				if (theSymbolicOpcode.equalsIgnoreCase("NOOP"))
				{
					lOpcode = (byte)(NO_OP_OPCODE<<2);
				}
				else
				{
					lOpcode = (byte)(STOP_OPCODE<<2);
				}
			}
		}
		return lOpcode;
	}

    public static short fabricateTypeBInstruction (String theSymbolicOpcode, Integer theOperandAddress)
    {
        // Supports assembly
        // Must map all opcodes supported by ZalbeRen to opcodes
    	short lOpcodeAndOperand = (short)(theOperandAddress.intValue() & ((1<<ZalbeRen.MEMORY_ADDRESS_SIZE_IN_BITS)-1));
        if (theSymbolicOpcode.equalsIgnoreCase("LOAD"))
        {
            // The 3-bit opcode fills bits 15..13 of the two-byte instruction; for example STORE to
            // 5 is 0x2005.
            lOpcodeAndOperand = (short)((LOAD_OPCODE<<MEMORY_ADDRESS_SIZE_IN_BITS) | lOpcodeAndOperand);
        }
        else
        {
			if (theSymbolicOpcode.equalsIgnoreCase("STORE"))
			{
				lOpcodeAndOperand = (short)((STORE_OPCODE<<MEMORY_ADDRESS_SIZE_IN_BITS) | lOpcodeAndOperand);
			}
			else
			{
				if (theSymbolicOpcode.equalsIgnoreCase("ADD"))
				{
					lOpcodeAndOperand = (short)((ADD_OPCODE<<MEMORY_ADDRESS_SIZE_IN_BITS) | lOpcodeAndOperand);
				}
				else
				{
					if (theSymbolicOpcode.equalsIgnoreCase("SUB"))
					{
						lOpcodeAndOperand = (short)((SUBTRACT_OPCODE<<MEMORY_ADDRESS_SIZE_IN_BITS) | lOpcodeAndOperand);
					}
					else
					{
						if (theSymbolicOpcode.equalsIgnoreCase("JUMP"))
						{
							lOpcodeAndOperand = (short)((JUMP_OPCODE<<MEMORY_ADDRESS_SIZE_IN_BITS) | lOpcodeAndOperand);
						}
						else
						{
							if (theSymbolicOpcode.equalsIgnoreCase("JUMPZ"))
							{
								lOpcodeAndOperand = (short)((JUMP_ON_ZERO_OPCODE<<MEMORY_ADDRESS_SIZE_IN_BITS) | lOpcodeAndOperand);
							}
							else
							{
								// Any name not matched above is encoded as JUMPP.
								lOpcodeAndOperand = (short)((JUMP_ON_POSITIVE_OPCODE<<MEMORY_ADDRESS_SIZE_IN_BITS) | lOpcodeAndOperand);
							}
						}
					}
				}
			}
		}
		return lOpcodeAndOperand;
	}

    public static short fabricateTypeCInstruction (String theSymbolicOpcode, Integer theOperand)
    {
        // Supports assembly
        // Currently assumes the opcode is SET, the only type C instruction
    	short lOpcodeAndOperand = (short)(theOperand.intValue() & ((1<<LITERAL_OPERAND_SIZE_IN_BITS)-1));
        lOpcodeAndOperand = (short)((SET_OPCODE<<LITERAL_OPERAND_SIZE_IN_BITS) | lOpcodeAndOperand);
        return lOpcodeAndOperand;
    }

    public static short fabricateTypeDInstruction (String theSymbolicOpcode, Integer theOperand)
    {
        // Currently presumes that there are no type D instructions
        return (short)(theOperand.intValue()&((1<<STORED_DATA_SIZE_IN_BITS)-1));
    }

	/**
	 * Tests run from the widest field to the narrowest: a byte whose top three bits are not 111 is
	 * type B, then 1110 gives SET, and anything else yields its top six bits.
	 */
	public static int instructionByte0ToOpcode (byte theOpcodeByte)
	{
		// Must map all opcodes supported by ZalbeRen to opcodes
		int lOpcode;
		// The byte is sign-extended by >>, so the mask is needed to keep the three opcode bits
		// alone.
		if (((theOpcodeByte>>5)&0b111) == LOAD_OPCODE)
		{
			lOpcode = LOAD_OPCODE;
		}
		else
		{
			if (((theOpcodeByte>>5)&0b111) == STORE_OPCODE)
			{
				lOpcode = STORE_OPCODE;
			}
			else
			{
				if (((theOpcodeByte>>5)&0b111) == ADD_OPCODE)
				{
					lOpcode = ADD_OPCODE;
				}
				else
				{
					if (((theOpcodeByte>>5)&0b111) == SUBTRACT_OPCODE)
					{
						lOpcode = SUBTRACT_OPCODE;
					}
					else
					{
						if (((theOpcodeByte>>5)&0b111) == JUMP_OPCODE)
						{
							lOpcode = JUMP_OPCODE;
						}
						else
						{
							if (((theOpcodeByte>>5)&0b111) == JUMP_ON_ZERO_OPCODE)
							{
								lOpcode = JUMP_ON_ZERO_OPCODE;
							}
							else
							{
								if (((theOpcodeByte>>5)&0b111) == JUMP_ON_POSITIVE_OPCODE)
								{
									lOpcode = JUMP_ON_POSITIVE_OPCODE;
								}
								else
								{
									if (((theOpcodeByte>>4)&0b1111) == SET_OPCODE)
									{
										lOpcode = SET_OPCODE;
									}
									else
									{
										// Any 1111xxxx byte ends up here; the six-bit result may
										// match none of the type A codes, which
										// opcodeToInstructionType rejects with
										// IllegalArgumentException.
										lOpcode = (theOpcodeByte>>2)&0b111111;
									}
								}
							}
						}
					}
				}
			}
		}
		return lOpcode;
	}

	public static boolean opcodeRequiresOperand (int theOpcode)
	{
		// Type A opcodes take no operand; all other instruction types do.
		// Must map all opcodes supported by ZalbeRen to opcodes
        return opcodeToInstructionType (theOpcode) == InstructionType.TYPEB || opcodeToInstructionType (theOpcode) == InstructionType.TYPEC || opcodeToInstructionType (theOpcode) == InstructionType.TYPED;
	}
	
	public static int opcodeToInstructionSizeInBytes (int theOpcode)
	{
		// Based on opcode, compute instruction's length in bytes.
		return instructionTypeToInstructionSizeInBytes (opcodeToInstructionType(theOpcode));
	}
	
	public static int instructionTypeToInstructionSizeInBytes (InstructionType theInstructionType)
	{
		int lInstructionSizeInBytes;
		switch (theInstructionType)
		{
			case TYPEA:	lInstructionSizeInBytes = 1; break;
			case TYPEB: lInstructionSizeInBytes = 2; break;
			case TYPEC: lInstructionSizeInBytes = 2; break;
			case TYPED: lInstructionSizeInBytes = 2; break;
			default:
				throw new IllegalArgumentException ("Illegal instruction type: " + theInstructionType);
		}
		return lInstructionSizeInBytes;
	}
	
	public static InstructionType opcodeToInstructionType (int theOpcode)
	{
		InstructionType lInstructionType;
		switch (theOpcode)
		{
			case LOAD_OPCODE: lInstructionType = InstructionType.TYPEB; break;
			case STORE_OPCODE: lInstructionType = InstructionType.TYPEB; break;
			case ADD_OPCODE: lInstructionType = InstructionType.TYPEB; break;
			case SUBTRACT_OPCODE: lInstructionType = InstructionType.TYPEB; break;
			case JUMP_OPCODE: lInstructionType = InstructionType.TYPEB; break;
			case JUMP_ON_ZERO_OPCODE: lInstructionType = InstructionType.TYPEB; break;
			case JUMP_ON_POSITIVE_OPCODE: lInstructionType = InstructionType.TYPEB; break;
			case SET_OPCODE: lInstructionType = InstructionType.TYPEC; break;
			case INPUT_OPCODE: lInstructionType = InstructionType.TYPEA; break;
			case OUTPUT_OPCODE: lInstructionType = InstructionType.TYPEA; break;
			case NO_OP_OPCODE: lInstructionType = InstructionType.TYPEA; break;
			case STOP_OPCODE: lInstructionType = InstructionType.TYPEA; break;
			default:
				throw new IllegalArgumentException ("Illegal opcode: " + theOpcode);
		}
		return lInstructionType;
	}
	
	public static String opcodeToSymbolicOpcode (int theOpcode)
	{
		String lSymbolicOpcode;
		switch (theOpcode)
		{
			case LOAD_OPCODE: lSymbolicOpcode = "LOAD"; break;
			case STORE_OPCODE: lSymbolicOpcode = "STORE"; break;
			case ADD_OPCODE: lSymbolicOpcode = "ADD"; break;
			case SUBTRACT_OPCODE: lSymbolicOpcode = "SUB"; break;
			case JUMP_OPCODE: lSymbolicOpcode = "JUMP"; break;
			case JUMP_ON_ZERO_OPCODE: lSymbolicOpcode = "JUMPZ"; break;
			case JUMP_ON_POSITIVE_OPCODE: lSymbolicOpcode = "JUMPP"; break;
			case SET_OPCODE: lSymbolicOpcode = "SET"; break;
			case INPUT_OPCODE: lSymbolicOpcode = "INPUT"; break;
			case OUTPUT_OPCODE: lSymbolicOpcode = "OUTPUT"; break;
			case NO_OP_OPCODE: lSymbolicOpcode = "NOOP"; break;
			case STOP_OPCODE: lSymbolicOpcode = "STOP"; break;
			default:
				throw new IllegalArgumentException ("Illegal opcode: " + theOpcode);
		}
		return lSymbolicOpcode;
	}
	
	public static int instructionBytesToOperand (byte theByte0, byte theByte1)
	{
		int lOperand;
		// Throws for type A bytes, which have no operand, and for unknown opcodes.
		switch (opcodeToInstructionType(instructionByte0ToOpcode (theByte0)))
		{
			case TYPEB:	lOperand = instructionTypeBBytesToOperand (theByte0, theByte1); break;
			case TYPEC: lOperand = instructionTypeCBytesToOperand (theByte0, theByte1); break;
			case TYPED: lOperand = instructionTypeDBytesToOperand (theByte0, theByte1); break;
			default:
				throw new IllegalArgumentException ("Illegal request for operand of instruction having no operand");
		}
		return lOperand;
	}
	
	public static int instructionTypeBBytesToOperand(byte theByte0, byte theByte1)
	{
		// The 5 low bits of byte 0 are the high address bits; byte 1 is masked to stop sign
		// extension, so 0x1F,0xFF gives 8191.
		return ((theByte0 & 0b00011111)<<8)|(theByte1&0xFF);
	}
	
	public static int instructionTypeCBytesToOperand(byte theByte0, byte theByte1)
	{
            // Sign-extend the 12-bit literal
            if ((theByte0&0b00001000) == 0)
            {
                return ((theByte0 & 0b00001111)<<8)|(theByte1&0xFF);
            }
            else
            {
                return ((theByte0 & 0b00001111)<<8)|(theByte1&0xFF)|(0xFFFFF000);
            }
	}
	
    public static int instructionTypeDBytesToOperand(byte theByte0, byte theByte1)
    {
        // Byte 0 is not masked, so its sign carries into the result: 0xFF,0xFE gives -2, a signed
        // 16-bit value.
        return (theByte0<<8)|(theByte1&0xFF);
    }
}
