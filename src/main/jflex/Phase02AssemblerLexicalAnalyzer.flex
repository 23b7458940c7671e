/* Lexical analyzer for phase 02 of the VM252 assembler; it reads the tokens that phase 01 checked. */
import seltavan.ParseInformation;

%%

%public
%class Phase02AssemblerLexicalAnalyzer
%implements Phase02AssemblerParser.Lexer
%byaccj
%caseless

%{
    private Object yylval;

    public Object getLVal() {
        return yylval;
    }

    public void yyerror(String message) {
        ParseInformation.errorMessage(message);
    }
%}

Identifier = [A-Za-z_][A-Za-z0-9_]*

%%

[ \t]+                                          { }
\r?\n                                           { return EOL; }
{Identifier}":"                                 { yylval = yytext().substring(0, yylength() - 1); return LABEL_DEF; }
"INPUT" | "OUTPUT" | "NOOP" | "STOP"            { yylval = yytext(); return TYPE_A_OPCODE; }
"LOAD" | "STORE" | "ADD" | "SUB" | "JUMP" | "JUMPZ" | "JUMPP"
                                                { yylval = yytext(); return TYPE_B_OPCODE; }
"SET"                                           { yylval = yytext(); return SET_OPCODE; }
"DATA"                                          { yylval = yytext(); return DATA_DIRECTIVE; }
{Identifier}                                    { yylval = yytext(); return IDENTIFIER; }
[+-]?[0-9]+                                     { yylval = new java.math.BigInteger(yytext()); return INTEGER; }
[^]                                             { return YYUNDEF; }
