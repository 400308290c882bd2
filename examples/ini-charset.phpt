--TEST--
INI default_charset
--INI--
default_charset=ISO-8859-1
--FILE--
<?php
echo ini_get('default_charset');
?>
--EXPECT--
ISO-8859-1
