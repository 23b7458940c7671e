/* Lexical analyzer for phase 01 of the VM252 assembler: one token for each word of a source line. */
import seltavan.ParseInformation;

%%

%public
%class Phase01AssemblerLexicalAnalyzer
%implements Phase01AssemblerParser.Lexer
%byaccj
%caseless
%line
%column

%{
    private Object yylval;

    public Object getLVal() {
        return yylval;
    }

    /** Reports a syntax error at the token just read, with its 1-based line and column. */
    public void yyerror(String message) {
        ParseInformation.phase01SetParseErrorLineNumber(yyline + 1);
        ParseInformation.phase01SetParseErrorColumnNumber(yycolumn + 1);
        ParseInformation.phase01SyntaxErrorMessage(message);
        ParseInformation.phase01SetErrorOccurred();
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
