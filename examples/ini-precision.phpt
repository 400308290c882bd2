--TEST--
INI precision
--INI--
precision=4
--FILE--
<?php
echo ini_get('precision'), "\n", 1 / 3;
?>
--EXPECT--
4
0.3333
