/* Phase 02 of the VM252 assembler: checks the static semantics of a source file that phase 01
 * found free of syntax errors.  A use of a label that is never defined is an error; a SET or DATA
 * operand that does not fit its field is assembled truncated, with a warning.
 */
%language "Java"
%define api.parser.class {Phase02AssemblerParser}
%define api.parser.public
%define parse.error detailed

%code imports {
import seltavan.ParseInformation;
import zalberen.ZalbeRen;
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
    : { ParseInformation.setSourceLineNumber(1); } line_list line
    ;

line_list
    : %empty
    | line_list line EOL
        { ParseInformation.incrementSourceLineNumber(); }
    ;

line
    : label statement
    ;

label
    : %empty
    | LABEL_DEF
    ;

statement
    : %empty
    | TYPE_A_OPCODE
    | TYPE_B_OPCODE IDENTIFIER
        {
            if (!ParseInformation.isLabelDefined($2)) {
                ParseInformation.errorMessage("Undefined label " + $2);
                ParseInformation.phase02SetErrorOccurred();
            }
        }
    | SET_OPCODE INTEGER
        {
            // bitLength excludes the sign bit: 11 or fewer bits fit a 12-bit signed literal.
            if ($2.bitLength() > ZalbeRen.LITERAL_OPERAND_SIZE_IN_BITS - 1) {
                ParseInformation.warningMessage("SET operand " + $2 + " truncated to 12 bits");
            }
        }
    | DATA_DIRECTIVE INTEGER
        {
            if ($2.bitLength() > ZalbeRen.STORED_DATA_SIZE_IN_BITS - 1) {
                ParseInformation.warningMessage("DATA value " + $2 + " truncated to 16 bits");
            }
        }
    ;
