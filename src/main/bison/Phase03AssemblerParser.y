/* Phase 03 of the VM252 assembler: writes the object file for a source file that phases 01 and
 * 02 accepted, the prolog first, then each statement's code in order, then the epilog.
 */
%language "Java"
%define api.parser.class {Phase03AssemblerParser}
%define api.parser.public
%define parse.error detailed

%code imports {
import melbetix.CodeGeneration;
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
    : { CodeGeneration.writeObjectFileProlog(); } line_list line
        { CodeGeneration.writeObjectFileEpilog(); }
    ;

line_list
    : %empty
    | line_list line EOL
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
        { CodeGeneration.generateTypeAInstruction($1); }
    | TYPE_B_OPCODE IDENTIFIER
        { CodeGeneration.generateTypeBInstruction($1, ParseInformation.labelDefinition($2)); }
    | SET_OPCODE INTEGER
        { CodeGeneration.generateTypeCInstruction($1, $2.intValue()); }
    | DATA_DIRECTIVE INTEGER
        { CodeGeneration.generateTypeDInstruction($1, $2.intValue()); }
    ;
