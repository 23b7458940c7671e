/* Phase 01 of the VM252 assembler: checks the syntax of the source file, reporting every bad
 * line, defines each label at the current location counter and allocates each statement, so
 * that phases 02 and 03 know every label's address and all the sizes of the object file.
 */
%language "Java"
%define api.parser.class {Phase01AssemblerParser}
%define api.parser.public
%define parse.error detailed
%define parse.trace
/* A reduction only on the lookaheads that allow it, so that after an error the rest of the bad
 * line is skipped up to its end rather than ending the parse. */
%define lr.default-reduction consistent

%code imports {
import seltavan.ParseInformation;
}

%token EOL "end of line"
%token <String> LABEL_DEF "label definition"
%token <String> TYPE_A_OPCODE "INPUT, OUTPUT, NOOP or STOP"
%token <String> TYPE_B_OPCODE "LOAD, STORE, ADD, SUB, JUMP, JUMPZ or JUMPP"
%token <String> SET_OPCODE "SET"
%token <String> DATA_DIRECTIVE "DATA"
%token <String> IDENTIFIER "label name"
%token <java.math.BigInteger> INTEGER "integer"

%%

program
    : line_list line
    | line_list error
    ;

line_list
    : %empty
    | line_list line EOL
        { ParseInformation.incrementSourceLineNumber(); }
    | line_list error EOL
        {
            // Recovery ends at the end of the bad line, so that the next bad line is reported too.
            yyerrstatus_ = 0;
            ParseInformation.incrementSourceLineNumber();
        }
    ;

line
    : label statement
    ;

label
    : %empty
    | LABEL_DEF
        { ParseInformation.defineLabel($1); }
    ;

statement
    : %empty
    | TYPE_A_OPCODE
        {
            ParseInformation.defineExecutableSourceLine();
            ParseInformation.defineInstructionTypeAContent();
            ParseInformation.allocateTypeAInstruction();
        }
    | TYPE_B_OPCODE IDENTIFIER
        {
            ParseInformation.defineExecutableSourceLine();
            ParseInformation.defineInstructionTypeBContent();
            ParseInformation.allocateTypeBInstruction();
        }
    | SET_OPCODE INTEGER
        {
            ParseInformation.defineExecutableSourceLine();
            ParseInformation.defineInstructionTypeCContent();
            ParseInformation.allocateTypeCInstruction();
        }
    | DATA_DIRECTIVE INTEGER
        {
            ParseInformation.defineInstructionTypeDContent();
            ParseInformation.allocateTypeDInstruction();
        }
    ;
