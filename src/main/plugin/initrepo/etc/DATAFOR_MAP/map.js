{"configsArray":[{"key":"world","type":"country","parent":"","matches":["world"]}]}
