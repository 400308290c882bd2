--TEST--
EXPECTF percent codes and a raw regex
--FILE--
<?php
printf("%d items cost %.2f on %s\n", 3, 4.5, date('Y-m-d'));
var_dump("text");
?>
--EXPECTF--
%d items cost %f on %r\d{4}-\d{2}-\d{2}%r
string(%d) "%s"
